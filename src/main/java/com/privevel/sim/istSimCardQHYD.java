/*
 * Routes SIM card operations to one of four native bindings, chosen by a card type read from the
 * card's serial number. InitSimCard must run first. It reads the serial file, caches the serial
 * and two pieces of it in static fields, and sets nCardType, which every later card call reads.
 * Types 4, 10, 7 and 8 select their own binding, and any other value, including -1 after a failed
 * init, falls back to the SCS binding. Results come back in slot 0 of a caller-supplied String
 * array, and the dispatching methods return the binding's code as is.
 */
package com.privevel.sim;

public class istSimCardQHYD {

    /**
     * Starts at 7, so card calls made before InitSimCard go to the WDS binding. InitSimCard
     * overwrites it with the hex digit parsed from the serial.
     */
    public static int nCardType = 7;     // 卡类型, 初始化失败时为 -1

    public static String sSerial;     // 序列号文件
    /**
     * Holds the characters at index 6 and 7 of the serial, set by InitSimCard.
     */
    public static String L1L2;

    public static int CloseSimCard()        /* 关闭SIM卡 */
    {
        // Always closes through the SCS binding, whatever nCardType is, and reports 1 whatever
        // that call returns.
        istSimCardQHYDSCS.jniCloseSimCard();

        return 1;
    }

    public static int InitSimCard()    /* SIM卡初始化*/    /* 返回值：0为失败，1为成功  */
    {
        int nRet;
        // The native call fills this array; only element 0 is used below.
        String[] serialFile = new String[2];

        nRet = istSimCardQHYDSCS.jniGetSerialFile(serialFile);

        if (nRet != 1) { /* 读取失败 */

            nCardType = -1;

            return 0;

        } else { /* 返回成功 */

            // Example: if the character at index 8 of the serial is 'A', decode("0xA") yields 10
            // and the SCS binding is chosen. A serial shorter than 9 characters throws
            // StringIndexOutOfBoundsException, and a non-hex character throws
            // NumberFormatException. In both cases the exception is raised before any field is
            // assigned.
            nCardType = Integer.decode("0x" + serialFile[0].substring(8, 9)); // 序列号第9位(十六进制)为卡片类型
            L1L2 = serialFile[0].substring(6, 8);
            sSerial = serialFile[0];

            return 1;
        }
    }

    public static int GetSerialFile(String[] sGetSerial)  /* 获取卡序列号 */ /* 返回值：0为失败，1为成功 */
    {
        // Checks only for the -1 marker. Before any InitSimCard call nCardType is 7, so this
        // returns 1 and hands back sSerial while it is still null.
        if (nCardType != -1) {

            sGetSerial[0] = sSerial;

            return 1;

        } else
            return 0;
    }


    public static int GetVersion(String[] sResult)        /* 获取版本号*/ /* sResult:返回数据*/
    {
        // Every card method below uses this same dispatch: unknown types, including -1, go to the
        // SCS binding.
        if (nCardType == 4) {  // 4: ZEP卡

            return istSimCardQHYDZEP.jniGetVersion(sResult);

        } else if (nCardType == 10) { // 10: SCS卡

            return istSimCardQHYDSCS.jniGetVersion(sResult);

        } else if (nCardType == 7) { // 7: WDS卡

            return istSimCardQHYDWDS.jniGetVersion(sResult);

        } else if (nCardType == 8) { // 8: DYK卡

            return istSimCardQHYDDYK.jniGetVersion(sResult);

        } else {

            return istSimCardQHYDSCS.jniGetVersion(sResult);
        }
    }

    public static int GetRandNum(String[] sResult)    /* sResult 返回随机数字符串 */
    {
        if (nCardType == 4) {  // 4: ZEP卡

            return istSimCardQHYDZEP.jniGetRandNum(sResult);

        } else if (nCardType == 10) { // 10: SCS卡

            return istSimCardQHYDSCS.jniGetRandNum(sResult);

        } else if (nCardType == 7) { // 7: WDS卡

            return istSimCardQHYDWDS.jniGetRandNum(sResult);

        } else if (nCardType == 8) { // 8: DYK卡

            return istSimCardQHYDDYK.jniGetRandNum(sResult);

        } else {

            return istSimCardQHYDSCS.jniGetRandNum(sResult);
        }
    }


    public static int Authentication(byte[] pbKey)       /* 认证 pbKey 认证密钥*/
    {
        String[] sRandomData_Result = new String[2];
        String sRandomData = "";
        int nRet;

        byte[] default_pbKey = new byte[5]; // placeholder key

        // The challenge is fetched through the same nCardType dispatch as the authentication
        // below, so both calls reach the same binding.
        nRet = GetRandNum(sRandomData_Result); // 获取卡随机数

        // Slot 0 holds whatever the binding wrote, and it is passed on as the challenge.
        sRandomData = sRandomData_Result[0];

        if (pbKey == null)  // 未传入认证密钥时使用默认密钥
            pbKey = default_pbKey;

        if (nCardType == 4) {  // 4: ZEP卡

            nRet = istSimCardQHYDZEP.jniAuthentication(sRandomData, pbKey);

        } else if (nCardType == 10) { // 10: SCS卡

            nRet = istSimCardQHYDSCS.jniAuthentication(sRandomData, pbKey);

        } else if (nCardType == 7) { // 7: WDS卡

            nRet = istSimCardQHYDWDS.jniAuthentication(sRandomData, pbKey);

        } else if (nCardType == 8) { // 8: DYK卡

            nRet = istSimCardQHYDDYK.jniAuthentication(sRandomData, pbKey);

        } else {

            nRet = istSimCardQHYDSCS.jniAuthentication(sRandomData, pbKey);
        }

        return nRet;
    }


    public static int GetICCID(String[] sICCID)      /* sICCID 返回ICCID号*/
    {
        if (nCardType == 4) {  // 4: ZEP卡

            return istSimCardQHYDZEP.jniGetICCID(sICCID);

        } else if (nCardType == 10) { // 10: SCS卡

            return istSimCardQHYDSCS.jniGetICCID(sICCID);

        } else if (nCardType == 7) { // 7: WDS卡

            return istSimCardQHYDWDS.jniGetICCID(sICCID);

        } else if (nCardType == 8) { // 8: DYK卡

            return istSimCardQHYDDYK.jniGetICCID(sICCID);

        } else {

            return istSimCardQHYDSCS.jniGetICCID(sICCID);
        }
    }


    public static int GetIMSI(String[] sIMSI)     /* sIMSI 返回IMSI号*/
    {
        if (nCardType == 4) {  // 4: ZEP卡

            return istSimCardQHYDZEP.jniGetIMSI(sIMSI);

        } else if (nCardType == 10) { // 10: SCS卡

            return istSimCardQHYDSCS.jniGetIMSI(sIMSI);

        } else if (nCardType == 7) { // 7: WDS卡

            return istSimCardQHYDWDS.jniGetIMSI(sIMSI);

        } else if (nCardType == 8) { // 8: DYK卡

            return istSimCardQHYDDYK.jniGetIMSI(sIMSI);

        } else {

            return istSimCardQHYDSCS.jniGetIMSI(sIMSI);
        }
    }

    /**
     * All three arguments pass unchanged to the selected binding, which defines their meaning.
     */
    public static int Personalize(int nIndex, String sValue, String sKey)   /* 个人化接口 nIndex:个人化内容索引; sValue:个人化数据; sKey:个人化密钥 */
    {
        if (nCardType == 4) {  // 4: ZEP卡

            return istSimCardQHYDZEP.jniPersonalize(nIndex, sValue, sKey);

        } else if (nCardType == 10) { // 10: SCS卡

            return istSimCardQHYDSCS.jniPersonalize(nIndex, sValue, sKey);

        } else if (nCardType == 7) { // 7: WDS卡

            return istSimCardQHYDWDS.jniPersonalize(nIndex, sValue, sKey);

        } else if (nCardType == 8) { // 8: DYK卡

            return istSimCardQHYDDYK.jniPersonalize(nIndex, sValue, sKey);

        } else {

            return istSimCardQHYDSCS.jniPersonalize(nIndex, sValue, sKey);
        }
    }
}
