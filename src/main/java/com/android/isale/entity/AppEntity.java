package com.android.isale.entity;

import java.io.Serializable;

/** An appList item of UserInfoEntity; nothing reads its fields. */
public class AppEntity implements Serializable {
}
