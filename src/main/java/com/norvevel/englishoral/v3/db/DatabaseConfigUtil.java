/*
 * Standalone main that runs OrmLiteConfigUtil.writeConfigFile, writing the table config to
 * oral_android/res/raw/ormlite_config.txt under the working directory; DatabaseHelper loads it as
 * R.raw.ormlite_config.
 */
package com.norvevel.englishoral.v3.db;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

public class DatabaseConfigUtil extends OrmLiteConfigUtil {


    public static void main(String[] args) throws SQLException, IOException {
        writeConfigFile(new File(System.getProperty("user.dir")+"/oral_android/res/raw/ormlite_config.txt"));
    }

}
