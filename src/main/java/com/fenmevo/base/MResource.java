/*
 * Finds a resource id at run time by reflecting on the app's R class. It picks the first nested
 * class whose name ends with the given type and reads the named static int field, returning 0 if
 * anything is missing.
 */
package com.fenmevo.base;

import android.content.Context;

public class MResource {

	/**

	 * 根据类型和名字来获取id

	 * @param context

	 * @param className

	 * @param resName

	 * @return

	 */

	public static int getIdByName(Context context,String className, String resName) {
		String packageName = context.getPackageName();
		Class r = null;
		int id = 0;
		try {

			r = Class.forName(packageName + ".R");
			Class[] classes = r.getClasses();
			Class desireClass = null;
			for (int i = 0; i < classes.length; ++i) {
				if (classes[i].getName().endsWith(className)) {
					desireClass = classes[i];
					break;
				}
			}
			if (desireClass != null)
				id = desireClass.getField(resName).getInt(desireClass);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;

	}
}
