/*
 * Performs login and phone-number queries against the server for the screen that passes in a
 * Handler. The async methods hand a Runnable to doAsyncAction and report the outcome through
 * sendAsyncActionMessage under the request's async id. A successful login then updates the local
 * user record, makes it the current user and replaces the stored module table with the server's
 * appList. asyncSetImg writes a bitmap to a temporary JPEG file.
 */
package com.android.isale.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.android.isale.common.ShUtil;
import com.android.isale.constants.RequestEnum;
import com.android.isale.dao.LocalUserDao;
import com.android.isale.dao.ModuleDao;
import com.android.isale.domain.LocalUserDomain;
import com.android.isale.domain.ModuleDomain;
import com.android.isale.entity.InfoEntity;
import com.leaf.library.http.HttpHelper;
import com.leaf.library.util.JSONUtil;
import com.valvanex.android.base.BaseSupport;
import com.valvanex.android.base.Response;
import com.valvanex.android.util.DeviceInfoUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 个人相关：登录、CRM查询
 */

public class PersonalSupport extends BaseSupport {


    public PersonalSupport(Context context, Handler handler) {
        super(context, handler);
    }


    /**
     * 异步登陆
     */
    public void asyncDoLogin(final RequestEnum request, final String account, final String password, final String checkCode, final int loginType) {
        // Any exception from doLogin is caught and reported as Response.fail under the same async
        // id, including the RuntimeException thrown when the current user cannot be updated. The
        // handler therefore gets one message either way.
        doAsyncAction(new Runnable() {

            @Override
            public void run() {
                Response response;
                try {
                    response = doLogin(request.obtainAsyncId(), account, password, checkCode, loginType);
                    sendAsyncActionMessage(request.obtainAsyncId(), response);
                } catch (Exception e) {
                    response = Response.fail(e);
                    sendAsyncActionMessage(request.obtainAsyncId(), response);
                }
            }
        });
    }

    /**
     * 异步获取CRM信息
     */
    public void asyncQueryCRM(final RequestEnum request, final String phone) {
        doAsyncAction(new Runnable() {

            @Override
            public void run() {
                Response response;
                try {
                    response = doQuery(request.obtainAsyncId(), phone);
                    sendAsyncActionMessage(request.obtainAsyncId(), response);
                } catch (Exception e) {
                    response = Response.fail(e);
                    sendAsyncActionMessage(request.obtainAsyncId(), response);
                }
            }
        });
    }

    private Response doQuery(int asyncId, String phone) {
        // Sends the phone as the only request parameter.
        return executeRequest(asyncId, HttpHelper.createParams("phone", phone), null, null, null);
    }

    /**
     * 登录，loginType 为 1 时以校验码作为密码提交
     */
    private Response doLogin(int asyncId, String account, String password, String checkCode, int loginType) {
        Response response;
        // Type 1 submits the check code as both password and random_code and adds the type
        // parameter. Other types submit the real password, with the check code as random_code.
        if (loginType == 1) {
            response = executeRequest(asyncId, HttpHelper.createParams("login_code", account,
                    "password", checkCode, "random_code", checkCode, "client_type",
                    "android", "type", "PHONE_LOGIN_PRO", "serial", DeviceInfoUtil.getSerial(),
                    "version_no", DeviceInfoUtil.getVersionName(),"version_forweb","20200702"), null, null, null);
        }else{
            response = executeRequest(asyncId, HttpHelper.createParams("login_code", account,
                    "password", password, "random_code", checkCode, "client_type",
                    "android", "serial", DeviceInfoUtil.getSerial(), "version_no",
                    DeviceInfoUtil.getVersionName(),"version_forweb","20200702"), null, null, null);
        }
        // Local state changes only on success; a failed response is returned unchanged.
        if (response.isSuccess()) {
            JSONObject result = (JSONObject) response.getBody();
            List<ModuleDomain> list = JSONUtil.getList(result, "appList", ModuleDomain.class);
            String channelNumber = JSONUtil.getString(result, "channelNumber");
            String c3Code = JSONUtil.getString(result, "c3Code");
            JSONObject userJson = JSONUtil.getJSONObject(result, "userDto");
            InfoEntity user = JSONUtil.toBean(userJson, InfoEntity.class);
            // 给登录的用户赋值
            LocalUserDomain userDomain = null;
            LocalUserDao dao = new LocalUserDao();
            List<LocalUserDomain> users = dao.find();
            // Reuses the stored user whose account matches. If the last stored user is reached
            // with no match, a fresh one is created. Example: stored accounts [x, y] and login z:
            // i=0 continues, and i=1 is the last index, so a new LocalUserDomain is made.
            if (users.size() > 0) {
                for (int i = 0; i < users.size(); i++) {
                    userDomain = users.get(i);
                    String userAccount = userDomain.getAccount();
                    String staffAliasId = userDomain.getStaffAliasId();
                    if (userAccount.equals(account)) {
                        break;
                    } else if (i == users.size() - 1) {
                        userDomain = new LocalUserDomain();
                        break;
                    } else {
                        continue;
                    }
                }
            } else {
                userDomain = new LocalUserDomain();
            }
            // 设置工号
            userDomain.setAccount(account);
            // With loginType 1 the submitted value is the check code, so an existing user's stored
            // password is kept and a new user's is left unset.
            if (loginType != 1) userDomain.setPassword(password); // 手势登录时再次提交
            // 此处login_code和login属性重叠了
            userDomain.setLogout(0); // 更新logout
            userDomain.setC5Name(user.getC5Name()); // 更新c5Name
            userDomain.setLogin(user.getLogin());
            userDomain.setName(user.getName());
            userDomain.setChannelNumber(channelNumber);
            userDomain.setC3Code(c3Code);
            userDomain.setLastLoginDate(new Date());
            boolean updateNowUser = ShUtil.updateNowUser(userDomain);
            // The throw comes before saveIntoDb, so a failed user update leaves the module table
            // with its previous contents.
            if (!updateNowUser) {
                throw new RuntimeException("登录失败");
            }
            saveIntoDb(list);
        }
        return response;
    }


    /**
     * 保存模块到数据库中
     */
    private void saveIntoDb(List<ModuleDomain> list) {
        // A missing appList leaves the stored modules as they are. An empty list clears them,
        // because deleteAll runs before the insert loop.
        if (null == list) {
            return;
        }
        ModuleDao dao = new ModuleDao();
        dao.deleteAll();
        List<String> buttonList = new ArrayList<String>();
        for (ModuleDomain moduleDomain : list) {
            dao.insert(moduleDomain);
        }
    }

    public void asyncSetImg(final RequestEnum request, final Bitmap bit) {
        HashMap<String, File> map = new HashMap<String, File>();
        // Writes the bitmap to a temporary JPEG and maps the file under the key file.
        File file = getFile(bit);
        map.put("file", file);
    }

    private File getFile(Bitmap bit) {
        ByteArrayOutputStream output = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        File file = null;
        try {
            output = new ByteArrayOutputStream();
            // Quality 100 is the highest JPEG setting, and the whole encoded image is held in
            // memory before it is written.
            bit.compress(Bitmap.CompressFormat.JPEG, 100, output);
            byte[] byteArray = output.toByteArray();

            // createTempFile puts a unique part between the head prefix and the .jpg suffix, in
            // the default temporary directory.
            file = File.createTempFile("head", ".jpg");
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            bos.write(byteArray);
        } catch (Exception e) {
            // Errors are only logged. The caller gets null if the temporary file could not be
            // created, and otherwise the file as far as it was written.
            e.printStackTrace();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // bos is closed before fos so its buffered bytes are flushed into the file stream
            // while that stream is still open.
            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return file;
    }

}
