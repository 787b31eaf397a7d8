package cn.com.ralvivan.model;

/**
 * The read result the workers turn into JSON.
 */
public class IdentityCardZ {
    public String address, birth, cardNo, dn, ethnicity, name, period, SAMID, sex, authority,
            originalString, checkcode, Uuid, TimeTag, SignStr;
    public byte[] avatar, originalBytes, picwlt;
}
