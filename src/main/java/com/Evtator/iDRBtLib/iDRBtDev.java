package com.Evtator.iDRBtLib;

import com.pelderex.utils.Utils;

public class iDRBtDev {
    
    /**
     * 解密数据
     * @param encData <<in>>加密数据
     * @param decData <<out>>解密后数据
     * @return Utils.dewlt 的返回值
     */
    public static int dewlt(byte encData[],byte decData[]){
        // Pure pass-through; the buffer rules are those of Utils.dewlt.
        return Utils.dewlt(encData, decData);
    }
}
