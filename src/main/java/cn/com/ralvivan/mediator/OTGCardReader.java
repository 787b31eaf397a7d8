package cn.com.ralvivan.mediator;

public class OTGCardReader {
    public enum READER_STATUS { CONNECTED, DISCONNECTED }
}
