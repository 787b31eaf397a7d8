package cn.com.ralvivan.model;

/**
 * The card as parsed from the decode server's answer (SenterFrameCodec.parseIdentityCard).
 */
public class IdentityCard {
    public String name, sex, ehtnic, birthday, address, number, signedBy, startDate, endDate;
    public String DN, SAMID, originalString, checkcode, Uuid, TimeTag, SignStr;
    public byte[] originalBytes, picwlt;
}
