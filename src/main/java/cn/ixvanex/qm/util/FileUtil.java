/*
 * Builds paths inside a named subfolder of the public DCIM directory, making the folder first;
 * PartsTest expects saved images under PATH_PHOTOGRAPH.
 */
package cn.ixvanex.qm.util;

import android.os.Environment;

import java.io.File;

public class FileUtil {
    public static final String PATH_PHOTOGRAPH = "qm";

    /**
     * 相册(DCIM)下dir目录中的文件，目录不存在时创建
     */
    public static File getDCIMFile(String dir, String fileName) {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), dir);
        folder.mkdirs();
        return new File(folder, fileName);
    }
}
