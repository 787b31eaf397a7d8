package com.android.isale.dao;

import com.android.isale.common.ShUtil;
import com.android.isale.domain.LocalUserDomain;
import com.leaf.library.db.TemplateDAO;

import java.util.List;

public class LocalUserDao extends TemplateDAO<LocalUserDomain, Integer> {

    public LocalUserDao() {
        super(ShUtil.getDbHelper());
    }

    /** The stored row with the same account, or null. */
    public LocalUserDomain findLocalUserDomain(LocalUserDomain user) {
        List<LocalUserDomain> list = find(null, "account = ?", new String[]{user.getAccount()},
                null, null, null, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    /** The user who logged in last, or null. */
    public LocalUserDomain getLastUser() {
        List<LocalUserDomain> list = find(null, null, null, null, null, "last_login_date desc", "1");
        return list.isEmpty() ? null : list.get(0);
    }
}
