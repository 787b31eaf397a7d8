/*
 * Data-access object for ApplicationDomain rows with String keys, opened on the database helper
 * from ShUtil.getDbHelper.
 */
package com.android.isale.dao;

import com.android.isale.common.ShUtil;
import com.android.isale.domain.ApplicationDomain;
import com.leaf.library.db.TemplateDAO;

public class ApplicationDao extends TemplateDAO<ApplicationDomain, String> {

    public ApplicationDao() {
        super(ShUtil.getDbHelper());
    }
}
