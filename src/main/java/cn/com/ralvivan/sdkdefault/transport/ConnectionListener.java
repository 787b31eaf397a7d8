package cn.com.ralvivan.sdkdefault.transport;

public interface ConnectionListener {
    void onDataReceived(byte[] data);
}
