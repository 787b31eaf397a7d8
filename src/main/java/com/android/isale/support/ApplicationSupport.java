/*
 * Reads module and application records through DAOs, filtering with where clauses on show_type,
 * is_new, parent_id and type. Also keeps each user's favourite module ids as one comma-joined
 * string in the common preferences under FAV_MODULE_ plus the current account. getFavModuleIds
 * parses that string, the save and remove methods rewrite it, and getCommonUseModules turns it
 * back into modules. Every favourites method reads ShUtil.getNowUser(), so a current user must be
 * set first.
 */
package com.android.isale.support;

import android.content.SharedPreferences;

import com.android.isale.common.ShUtil;
import com.android.isale.dao.ApplicationDao;
import com.android.isale.dao.ModuleDao;
import com.android.isale.domain.ApplicationDomain;
import com.android.isale.domain.LocalUserDomain;
import com.android.isale.domain.ModuleDomain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * 描述：应用支持类
 */
public class ApplicationSupport {

    /**
     * 获取个人中心应用模块
     */
    public static List<ModuleDomain> getPersonalModules() {
        // 只获取个人中心可见模块
        ModuleDao dao = new ModuleDao();
        // Keeps every module whose show_type is non-zero, the complement of the show_type = 0
        // filter used by the home-page queries.
        return dao.find(null, "show_type != 0", null, null, null, null,
                null);
    }

    /**
     * 获取首页最新模块
     */
    public static List<ModuleDomain> getNewModules() {
        // 不包含隐藏模块
        ModuleDao dao = new ModuleDao();
        return dao.find(null, " is_new= 1 and show_type= 0", null, null, null,
                null, null);
    }

    /**
     * 获取应用下面的子模块
     *
     * @param id 父模块ID
     */
    public static List<ModuleDomain> getChildModules(String id) {
        // The parent id is bound as a selection argument rather than joined into the clause text.
        ModuleDao dao = new ModuleDao();
        // 只取数据库表中 type = 0 的模块
        return dao.find(null,
                " parent_id= ? and show_type= 0 and type=0",
                new String[] {id}, null, null, null, null);
    }

    public static ApplicationDomain getApp(String id) {
        ApplicationDao dao = new ApplicationDao();
        return dao.get(id);
    }

    public static ModuleDomain getModule(String id) {
        ModuleDao dao = new ModuleDao();
        return dao.get(id);
    }

    /**
     * 密码修改模块
     */
    public static ModuleDomain getChangePassModule() {
        ModuleDao dao = new ModuleDao();
        return dao.get("ZQ005003");
    }

    public static ModuleDomain getJsqhModule() {
        ModuleDao dao = new ModuleDao();
        return dao.get("ZQ005004");
    }

    /**
     * 获取首页模块
     */
    public static List<ModuleDomain> getIndexModules() {
        ModuleDao dao = new ModuleDao();
        // Top-level modules are those stored with parent_id -1.
        return dao.find(null, "parent_id= -1 and show_type=0", null, null, null, null, null);
    }

    /**
     * 获取常用模块，用户设置
     */
    public static List<ModuleDomain> getCommonUseModules() {
        // Lookups follow the saved id order. Ids with no module row are dropped, so the result can
        // be shorter than the saved list.
        List<ModuleDomain> list = new ArrayList<>();
        List<String> ids = getFavModuleIds();
        ModuleDao dao = new ModuleDao();
        for (String id : ids) {
            ModuleDomain module = dao.get(id);
            if (module != null) {
                list.add(module);
            }
        }
        return list;
    }

    public static List<String> getFavModuleIds() {
        SharedPreferences sp = ShUtil.getCommonSp();
        // Copying into a LinkedList gives callers a resizable list they can pass back to
        // saveFavModules or removeFavModules, which add and remove items.
        List<String> list = new LinkedList<>();
        // 当前登录用户可能没有设置过首页模块
        String result = sp.getString("FAV_MODULE_" + ShUtil.getNowUser().getAccount(),
                null);
        // No key for this account gives an empty list. A stored empty string gives one empty id,
        // because split returns the whole input when no separator is found.
        if (null != result) {
            list.addAll(Arrays.asList(result.split(",")));
        }
        return list;
    }

    /**
     * Toggles each id: ids already present are removed and absent ones are appended, then the
     * whole list is stored for the current account. Example: allFavs [a, b] with ids {b, c}
     * becomes [a, c] and stores "a,c". A null or empty ids set stores nothing, and a non-null
     * allFavs is changed in place.
     */
    public static void saveFavModules(List<String> allFavs, Set<String> ids) {
        if (ids != null && !ids.isEmpty()) {
            if (allFavs == null) {
                allFavs = new LinkedList<String>();
            }
            // Appended ids follow the set's iteration order.
            for (String id : ids) {
                if (allFavs.contains(id)) {
                    allFavs.remove(id);
                } else {
                    allFavs.add(id);
                }
            }
            String moduleIds = ApplicationSupport.listToString(allFavs, ",");
            SharedPreferences sp = ShUtil.getCommonSp();
            LocalUserDomain user = ShUtil.getNowUser();
            sp.edit().putString("FAV_MODULE_" + user.getAccount(), moduleIds)
                    .commit();
        }
    }

    /**
     * 保存常用模块
     */
    public static void saveFavModules(List<String> allFavs) {
        // Overwrites the saved favourites with the list as given. A null list passes null from
        // listToString to putString.
        SharedPreferences sp = ShUtil.getCommonSp();
        String str = ApplicationSupport.listToString(allFavs, ",");
        LocalUserDomain user = ShUtil.getNowUser();
        sp.edit().putString("FAV_MODULE_" + user.getAccount(), str).commit();
    }

    /**
     * True once any value has been saved for the current account, even an empty string that names
     * no module.
     */
    public static boolean hasSetModules() {
        return ShUtil.getCommonSp().contains(
                "FAV_MODULE_" + ShUtil.getNowUser().getAccount());
    }

    /**
     * Unlike the two-argument saveFavModules, ids missing from allFavs are ignored rather than
     * added. Example: [a, b, c] minus {b, x} stores "a,c". Removing every id stores an empty
     * string, so hasSetModules stays true.
     */
    public static void removeFavModules(List<String> allFavs, Set<String> ids) {
        if (ids != null && !ids.isEmpty()) {
            if (allFavs == null) {
                allFavs = new LinkedList<String>();
            }
            for (String id : ids) {
                if (allFavs.contains(id)) {
                    allFavs.remove(id);
                }
            }
            String moduleIds = ApplicationSupport.setToString(allFavs, ",");
            SharedPreferences sp = ShUtil.getCommonSp();
            LocalUserDomain user = ShUtil.getNowUser();
            sp.edit().putString("FAV_MODULE_" + user.getAccount(), moduleIds)
                    .commit();
        }
    }

    /**
     * 集合转换为字符串，如[a,b,c]->a,b,c
     */
    private static String setToString(List<?> list, String seperator) {
        if (list == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        if (seperator == null) {
            seperator = ",";
        }
        // The counter puts the separator before every element except the first, so [a, b, c]
        // becomes a,b,c and an empty list an empty string.
        int i = 0;
        for (Object object : list) {
            if (i != 0) {
                builder.append(seperator);
            }
            i++;
            builder.append(object.toString());
        }
        return builder.toString();
    }

    /**
     * Joins the same way as setToString: a null list gives null, a null separator becomes a comma,
     * and each element's toString is used.
     */
    private static String listToString(List<?> list, String seperator) {
        if (list == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        if (seperator == null) {
            seperator = ",";
        }
        int i = 0;
        for (Object object : list) {
            if (i != 0) {
                builder.append(seperator);
            }
            i++;
            builder.append(object.toString());
        }
        return builder.toString();
    }
}
