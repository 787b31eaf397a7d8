/*
 * Data-access object for ModuleDomain rows with String keys, built on the ShUtil.getDbHelper
 * database helper.
 */
package com.android.isale.dao;

import com.android.isale.common.ShUtil;
import com.android.isale.domain.ModuleDomain;
import com.leaf.library.db.TemplateDAO;

public class ModuleDao extends TemplateDAO<ModuleDomain, String> {

    public ModuleDao() {
        super(ShUtil.getDbHelper());
    }
}
