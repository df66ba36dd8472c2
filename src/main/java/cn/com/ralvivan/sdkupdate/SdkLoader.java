/*
 * Resolves an implementation class for a requested interface, preferring classes loaded through a
 * DexClassLoader from a downloaded version and falling back to four bundled card-read classes.
 * Files live under an app-private root, with subdirectory "0" for in-progress downloads and "1"
 * for completed versions. Each version is a directory named by a decimal number that holds a
 * class-list file "a" and a jar "a.jar". startBackgroundDownload runs downloadIfNewer on a daemon
 * thread, while findImplementation loads the newest version once and caches interface matches.
 * confirmRootDir must run before the other directory helpers, because they resolve against the
 * static rootDir it sets.
 */
package cn.com.ralvivan.sdkupdate;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import cn.com.ralvivan.sdkdefault.mediator.BCardRead;
import cn.com.ralvivan.sdkdefault.mediator.NCardRead;
import cn.com.ralvivan.sdkdefault.mediator.OCardRead;
import cn.com.ralvivan.sdkdefault.mediator.SPCardRead;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SdkLoader {

    /**
     * 辅助单例模式的私有静态实例
     */
    private static SdkLoader INSTANCE = new SdkLoader();

    /**
     * 单例模式私有构造函数
     */
    private SdkLoader() {
    }

    /**
     * 获取本类对象的静态方法
     *
     * @return 本之单例模式的单一对象
     */
    public static final synchronized SdkLoader getInstance() {
        return SdkLoader.INSTANCE;
    }

    /**
     * Orders version directories by parsing each name as a long, so "9" sorts before "10" rather
     * than after it as in string order; a non-numeric name would throw NumberFormatException,
     * which findLatestVersionDir avoids by removing such entries before sorting.
     */
    private static class CurrentVersionsComparator implements Comparator {
        public int compareVersions(File file1, File file2) {
            long version1 = Long.valueOf(file1.getName());
            long version2 = Long.valueOf(file2.getName());
            if (version1 == version2)
                return 0;
            if (version1 > version2)
                return 1;
            return -1;
        }

        @Override
        public int compare(Object arg0, Object arg1) {
            return compareVersions((File) arg0, (File) arg1);
        }
    }

    /**
     * 接口与实现的Calss映射
     */
    private HashMap<Class<?>, Class<?>> implementationCache = new HashMap<Class<?>, Class<?>>();// 接口和实现类的对照表

    /**
     * Set at most once by findImplementation; while it is null nothing has been loaded yet, and
     * loadImplementations checks the same null state before publishing system properties.
     */
    private List<Class<?>> implementations;

    /**
     * 卡识的根目录,取名为StIDCard
     */
    private static File rootDir = null;

    /**
     * 实现帮下载目录名
     */
    private static File downloadingDir = null;// 正在下载目录

    /**
     * 已经下载完成目录
     */
    private static File downloadedDir = null;

    /**
     * 防止多个版本升级
     */
    private static final AtomicBoolean downloadRunning = new AtomicBoolean(false);

    private final HashMap<String, HashSet<String>> tagSets = new HashMap<String, HashSet<String>>();

    /**
     * 当前可以加载的实现
     *
     * @param context
     * @param downloadedPath
     * @return 加载到的类列表,没有可用的下载版本时为null
     *
     * @throws IOException
     *             在读取类列表文件或创建DexOpt目录失败时抛出
     * @throws ClassNotFoundException
     *             在类列表中的类在下载的jar中不存在时抛出
     */
    private List<Class<?>> loadImplementations(Context context, File downloadedPath) throws IOException, ClassNotFoundException {
        List<Class<?>> results = null;// 结果列表

        // This call also prunes the disk: invalid entries and every version older than the newest
        // are deleted before a directory is returned.
        final File filePathDownloadCurVersion = findLatestVersionDir(downloadedPath);// 获取最新的下载
        // 程序
        if (filePathDownloadCurVersion == null) {
            results = null;
        } else {

            // findLatestVersionDir has already discarded any version directory lacking either of
            // these two files.
            File filePathDownloadCurVersionClassesExists = new File(filePathDownloadCurVersion, "a");
            File filePathDownloadCurVersionJarExists = new File(filePathDownloadCurVersion, "a.jar");

            // 读取类列表文件的全部内容
            FileInputStream in = new FileInputStream(filePathDownloadCurVersionClassesExists);
            // Reads the whole class list into a buffer sized from the file length; the loop
            // advances offset by each read count until the buffer is full.
            final byte[] bufferFilePathClassesPathFile = new byte[(int) filePathDownloadCurVersionClassesExists.length()];
            int offset;
            for (offset = 0; offset < bufferFilePathClassesPathFile.length; offset += in.read(
                    bufferFilePathClassesPathFile, offset, bufferFilePathClassesPathFile.length - offset))
                ;
            in.close();

            // The character class matches CR, LF and '|', so any run of them is one separator and
            // blank lines vanish; for example "a.B\r\n\r\nc.D" gives the two names "a.B" and
            // "c.D".
            final String[] classesArray = (new String(bufferFilePathClassesPathFile)).split("[\r|\n]+");// 逐行读取文件内的字符串,装入字符串数组中
            for (offset = 0; offset < classesArray.length; offset++)// 去掉每行首尾的空白
                if (classesArray[offset] != null)
                    classesArray[offset] = classesArray[offset].trim();

            // 创建DexOpt接收目录
            File filePathJarDexOptDir = new File(filePathDownloadCurVersion, "b");
            // The optimized-dex directory "b" is wiped and recreated on every load, so each
            // DexClassLoader starts from an empty output directory.
            deleteRecursively(filePathJarDexOptDir);
            filePathJarDexOptDir.mkdirs();
            if (!filePathJarDexOptDir.exists())
                throw new IOException("op files cannt create");

            // 用DexClassLoader加载下载的jar
            DexClassLoader dcl = new DexClassLoader(filePathDownloadCurVersionJarExists.getAbsolutePath(),
                    filePathJarDexOptDir.getAbsolutePath(), filePathDownloadCurVersionJarExists.getParentFile()
                    .getAbsolutePath(), context.getClassLoader());

            // Classes are kept in list order, and findImplementation returns the first match, so
            // earlier lines in "a" win when two classes implement the same interface.
            List<Class<?>> lstClsFes = new ArrayList<Class<?>>();

            for (offset = 0; offset < classesArray.length; offset++)// 加载列表中的所有类
                if (classesArray[offset] != null && classesArray[offset].length() != 0) {

                    // A name absent from the jar throws ClassNotFoundException out of this method,
                    // so a single bad line makes the whole downloaded version unused for this
                    // call.
                    Class<?> c = dcl.loadClass(classesArray[offset]);
                    if (c != null)
                        lstClsFes.add(c);
                }

            // implementations is still null on the first load, because findImplementation assigns
            // it only after this method returns, so the paths are published only then.
            if (implementations == null) {
                if (SdkUrls.debugEnabled)
                    Log.e("SL", "search out the implementation :" + filePathDownloadCurVersion.getName());

                System.setProperty("idcard.sdk.current.fullpath", filePathDownloadCurVersion.getAbsolutePath());
                System.setProperty("idcard.sdk.current.fullpathname", filePathDownloadCurVersionJarExists
                        .getAbsolutePath());
            }

            results = Collections.unmodifiableList(lstClsFes);
        }

        return results;
    }

    /**
     * Empties the downloading directory and removes any leftover "-1" unpack directory; errors are
     * logged only in debug mode and never stop the update.
     */
    private void cleanupOldVersions(File downloadingPath, File downloaded) {
        try {
            // 清理正要下载目录,以防之前有下载,且不完全,或因意外中断或因逻辑错误.清理目录是为了保证没有其它文件在干扰
            SdkLoader.clearDirectory(downloadingPath);

            File xorgin = new File(downloaded, "-1");
            if (xorgin.exists())
                deleteRecursively(xorgin);
        } catch (Exception ex) {
            if (SdkUrls.debugEnabled)
                ex.printStackTrace();
        }
    }

    /**
     * Extracts every entry of zipFile under location, or under location plus the archive name
     * without its extension when subFolder is true; for example "pkg.zip" unpacks into ".../pkg".
     */
    private void unzip(String zipFile, String location, boolean subFolder) throws IOException {
        int BUFFER = 1024;
        File zFile = new File(zipFile);
        if (subFolder) {
            String zname = zFile.getName();
            zname = zname.substring(0, zname.lastIndexOf(".") > 0 ? zname.lastIndexOf(".") : zname.length());
            location += File.separator + zname;
        }
        File zLocation = new File(location);
        if (!zLocation.exists() || !zLocation.isDirectory()) {
            zLocation.mkdirs();
        }
        // The canonical root with a trailing separator is compared with each entry's canonical
        // path; an entry such as "../x" that resolves outside location closes the zip and aborts
        // the whole extraction with an IOException.
        String canonicalLocation = zLocation.getCanonicalPath() + File.separator;
        byte data[] = new byte[BUFFER];
        ZipFile zip = new ZipFile(zFile);
        Enumeration<? extends ZipEntry> zipFileEntries = zip.entries();
        while (zipFileEntries.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) zipFileEntries.nextElement();
            String path = location + File.separator + entry.getName();
            // 拒绝会写到解压目录之外的条目
            if (!new File(path).getCanonicalPath().startsWith(canonicalLocation)) {
                zip.close();
                throw new IOException("illegal zip entry: " + entry.getName());
            }
            // Creates the entry's parent directory first. For a directory entry such as "lib/" the
            // path ends in a separator, so this step creates "lib" itself.
            int sPosOfLastFileSeparator = path.lastIndexOf(File.separator);
            String dirDestLastTmp = sPosOfLastFileSeparator != -1 ? path.substring(0, sPosOfLastFileSeparator) : "";
            File destLastTmp = new File(dirDestLastTmp);
            if (!destLastTmp.exists() || !destLastTmp.isDirectory()) {
                destLastTmp.mkdirs();
            }
            if (!entry.isDirectory()) {
                File destFile = new File(path);
                // An existing file at the destination is deleted and then rewritten from the
                // entry's stream.
                if (destFile.exists()) {
                    new SecurityManager().checkDelete(path);
                    destFile.delete();
                }

                BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(destFile));
                BufferedInputStream is = new BufferedInputStream(zip.getInputStream(entry));
                int currentByte;

                while ((currentByte = is.read(data, 0, BUFFER)) != -1) {
                    dest.write(data, 0, currentByte);
                }

                dest.flush();
                dest.close();

                // Passing ownerOnly false makes each extracted file readable and executable by all
                // users, not only by the owner.
                destFile.setReadable(true, false);
                destFile.setExecutable(true, false);
            }

        }
        zip.close();
    }

    /**
     * 更新新的SDK:可能由网络或其它方式访问,所以这个流程需要锁的保护一下
     *
     * @param context
     * @param filePathRoot
     * @param idCardJarMd5URL 服务器上版本号的地址
     * @param idcardJarUrl 服务器上SDK压缩包的地址
     * @return boolean true:下载并解压了新版本 false:没有更新
     * @throws IOException
     * @throws InterruptedException
     */
    private final boolean downloadIfNewer(Context context, File filePathRoot, URL idCardJarMd5URL, URL idcardJarUrl)
            throws IOException, InterruptedException {

        boolean result = false;

        if (SdkUrls.debugEnabled)
            Log.e("SL", "loadClassesFromServer get in");

        // Both helpers build on the static rootDir, so confirmRootDir must already have run;
        // startBackgroundDownload calls it first.
        final File filePathDownloading = ensureDownloadingDir();// 正要下载完整包的文件,需要随时清理
        final File filePathDownloaded = ensureDownloadedDir();// 已经下完完整包的文件,可能需要定时清理

        // 统一确保两个文件夹在的代码
        ensureDownloadDirs(filePathDownloading, filePathDownloaded);

        // The lock on "x" in the downloaded directory serialises updates across processes. lock()
        // blocks until any other holder releases it, and the finally block releases and closes it
        // on every exit path.
        final File filePathDownloadLock = obtainLockFile();
        final FileOutputStream fOutputStream = new FileOutputStream(filePathDownloadLock); // 通过文件锁防止同时更新
        final FileLock lock = fOutputStream.getChannel().lock();

        String strJarVersionOnServer;
        try {

            // 清理正要下载目录,以防之前有下载,且不完全,或因意外中断或因逻辑错误.清理目录是为了保证没有其它文件在干扰
            cleanupOldVersions(filePathDownloading, filePathDownloaded);

            strJarVersionOnServer = this.readVersion(idCardJarMd5URL);
            strJarVersionOnServer = strJarVersionOnServer.trim();

            if (SdkUrls.debugEnabled)
                Log.e("SL", "loadClassesFromServer get version on server as " + strJarVersionOnServer);

            try {
                // A server version that is not a decimal long throws here, and the outer catch
                // returns false without downloading.
                long idSDKVer = Long.valueOf(strJarVersionOnServer);

                // Any local entry whose numeric name is greater than or equal to the server
                // version ends the update. With server 12, a local "12" or "15" returns false
                // while "11" lets it continue; a non-numeric name such as the lock file "x" fails
                // to parse and is skipped by the inner catch.
                File[] list = filePathDownloaded.listFiles();
                int currentVersion = list.length;
                for (int i = 0; i < currentVersion; i++) {
                    try {
                        String locations = list[i].getName();

                        if (SdkUrls.debugEnabled)
                            Log.e("SL", "loadClassesFromServer local versions: " + locations);

                        long sVer = Long.valueOf(locations);

                        if (idSDKVer <= sVer) {

                            if (SdkUrls.debugEnabled)
                                Log.e("SL", "loadClassesFromServer 服务器版本不高于本地版本,无须更新,本地版本:" + locations);

                            return false;
                        }
                    } catch (Exception ex) {
                        if (SdkUrls.debugEnabled)
                            if (ex != null)
                                ex.printStackTrace();
                    }
                }

                if (SdkUrls.debugEnabled)
                    Log.e("SL", "find new implementation on server " + idSDKVer);
            } catch (Exception ex) {
                if (SdkUrls.debugEnabled)
                    ex.printStackTrace();

                return false;
            }

            // Extraction goes into "-1" first and is renamed to the version name only after it
            // completes, so findLatestVersionDir, which ignores "-1", never picks up a
            // half-written version.
            File filePathDownloadNewestVersion = new File(filePathDownloaded, strJarVersionOnServer);// 准备用来存放下载好的数据
            File filePathDownloadTempPackageName = new File(filePathDownloaded, "-1");// 临时解压目录

            if (filePathDownloadNewestVersion.exists()) {
                // don't download the last version again
                return false;
            }

            // 在此Temp准备存放从服务器上下载下来的完整包
            File filePathDownloadTempPackage = File.createTempFile("000", "000", filePathDownloading);

            // The package lands in a temporary file inside the downloading directory, which
            // cleanupOldVersions empties on the next update.
            Downloader.download(idcardJarUrl, filePathDownloadTempPackage);

            // 解压缩文件
            try {
                // With subFolder false the entries go straight into "-1", so "a" and "a.jar" must
                // sit at the archive's top level for the version to be accepted later.
                unzip(filePathDownloadTempPackage.getAbsolutePath(), filePathDownloadTempPackageName.getAbsolutePath(),
                        false);

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                // Records the version under the key SOFTJARVER in the default shared preferences
                // once extraction succeeds.
                sharedPreferences.edit().putString("SOFTJARVER", strJarVersionOnServer).commit();

                if (SdkUrls.debugEnabled)
                    Log.e("SL", "download zip ok1");

            } catch (Exception ex) {
                if (SdkUrls.debugEnabled)
                    ex.printStackTrace();

                // 删除临时文件
                deleteRecursively(filePathDownloadTempPackage);
                // On a failed extraction both the temporary package and the partial "-1" directory
                // are removed, and no update is reported.
                deleteRecursively(filePathDownloadTempPackageName);
                return false;
            }

            // 将临时解压目录重命名为版本目录
            if (!filePathDownloadTempPackageName.renameTo(filePathDownloadNewestVersion)) {
                // This IOException leaves the method after the finally block runs, and the caller
                // only logs it.
                throw new IOException(filePathDownloadTempPackageName.toString() + " cannot be renamed to "
                        + filePathDownloadNewestVersion.toString());
            }

            if (SdkUrls.debugEnabled)
                Log.e("SL", "loadClassesFromServer complete successfully");

            result = true;
        } finally {

            try {
                // Release and close sit in separate try blocks, so a failure in the first still
                // lets the stream close.
                lock.release();
            } catch (Exception ex) {
                if (SdkUrls.debugEnabled)
                    ex.printStackTrace();
            }

            try {
                fOutputStream.close();
            } catch (Exception ex) {
                if (SdkUrls.debugEnabled)
                    ex.printStackTrace();
            }
        }

        return result;
    }

    /**
     * 确保SDK总目录的存在
     *
     * @return
     */
    private static final synchronized File confirmRootDir(Context context) throws IOException {

        if (SdkUrls.debugEnabled)
            Log.e("SL", "confirmPathFile_Root");

        // The private app directory StIDCard is resolved once and cached in the static field;
        // synchronization makes concurrent first callers share that single value.
        if (SdkLoader.rootDir == null) {

            Log.e("SL", "StIDCard");

            SdkLoader.rootDir = context.getDir("StIDCard", 0);
        }

        // 创建卡识SDK相关文件目录
        ensureDirectory(SdkLoader.rootDir);
        return SdkLoader.rootDir;
    }

    /**
     * 取得当前可用的最新SDK版本.之前的,或因意外失去清理的将会丢弃
     *
     * @param filePathDownloaded
     * @return
     */
    private File findLatestVersionDir(File filePathDownloaded) throws FileNotFoundException {
        // A plain file at the downloaded path is deleted so that a directory can be made there; a
        // freshly created directory has no versions, hence null.
        if (filePathDownloaded.exists() && (!filePathDownloaded.isDirectory())) {

            if (SdkUrls.debugEnabled)
                Log.e("SL", filePathDownloaded.toString() + " is not a Directory,delete it");

            deleteRecursively(filePathDownloaded);
        }

        if (!filePathDownloaded.exists()) {
            filePathDownloaded.mkdirs();
            if (!filePathDownloaded.exists())
                throw new FileNotFoundException(filePathDownloaded.toString() + " no exists");
            return null;
        }

        // 使用版本ID,算出文件列表中最大的版本ID.
        File files[] = filePathDownloaded.listFiles();
        if (files == null || files.length == 0)
            return null;

        List<File> tmpLst = new ArrayList<File>();

        for (int i = 0; i < files.length; i++) {
            tmpLst.add(files[i]);
        }

		/*
         * 过滤文件，去掉不符合规则的文件
		 */
        for (int i = 0; i < tmpLst.size(); i++) {
            File aFile = tmpLst.get(i);

            String fileName = aFile.getName();

            // The "-1" unpack directory and the "x" lock file are dropped from the candidates but
            // kept on disk, whereas plain files, non-numeric names and directories lacking "a" or
            // "a.jar" are deleted.
            if (fileName.equals("-1")) {
                // Each removal decrements i so that the element shifted into slot i is examined
                // next rather than skipped.
                tmpLst.remove(i);
                i--;
                continue;
            } else if (fileName.equals("x")) // 除去锁文件
            {
                tmpLst.remove(i);
                i--;
                continue;
            }

            if (!aFile.isDirectory()) {
                deleteRecursively(aFile);
                tmpLst.remove(i);
                i--;
                continue;
            }

            try {
                Long.valueOf(fileName);
            } catch (Exception ex) {
                deleteRecursively(aFile);
                tmpLst.remove(i);
                i--;
                continue;
            }

            File filePathDownloadCurVersionClassesExists = new File(aFile, "a");
            File filePathDownloadCurVersionJarExists = new File(aFile, "a.jar");

            if (!(filePathDownloadCurVersionClassesExists.exists() && filePathDownloadCurVersionJarExists.exists())) {
                deleteRecursively(aFile);
                tmpLst.remove(i);
                i--;
                continue;
            }
        }

        // 比较删除的过程
        Collections.sort(tmpLst, new SdkLoader.CurrentVersionsComparator());// 最后一个文件为最新的文件,已经下完的文件

        // 将多余的文件删除掉,由于是按编号由小到大排列的,只保留最后一个文件
        while (tmpLst.size() > 1) {
            // After the ascending sort, every version except the last is deleted; for example,
            // directories 3, 10 and 7 sort to 3, 7, 10, so 3 and 7 are removed and 10 is returned.
            deleteRecursively(tmpLst.remove(0));
        }

        return tmpLst.size() > 0 ? tmpLst.remove(0) : null;

    }

    /**
     * 统一确保两个文件夹在的代码
     *
     * @param filePathDownloading
     * @param filePathDownloaded
     */
    private void ensureDownloadDirs(File filePathDownloading, File filePathDownloaded) throws IOException {
        // 统一确保两个文件夹在的代码
        if (!filePathDownloading.exists()) {
            // Throws when either directory still cannot be created; a path that already exists is
            // accepted without a directory check.
            filePathDownloading.mkdirs();
            if ((!filePathDownloading.exists()) || (!filePathDownloading.isDirectory())) {
                throw new IOException("无法创建SDK下载目录");
            }
        }

        if (!filePathDownloaded.exists()) {
            if (SdkUrls.debugEnabled)
                Log.w("SL", "sdk下载目录不存在，将尝试创建");

            filePathDownloaded.mkdirs();
            if ((!filePathDownloaded.exists()) || (!filePathDownloaded.isDirectory())) {
                throw new IOException("无法创建已下载SDK目录");
            }
        }
    }

    /**
     * 删除文件或目录
     *
     * @param file 将要删除文件,如果该文件是个目录,则会递规删除目录下的所有文件或文件夹.
     */
    private static final void deleteRecursively(File file) {
        // Depth-first, so children are removed before their parent, because File.delete fails on a
        // non-empty directory.
        if (file == null || (!file.exists()))
            return;

        if (file.isDirectory()) {
            File files[] = file.listFiles();
            // When listFiles gives null or no entries, the method returns before the final delete,
            // so the directory itself stays in place.
            if (files == null || files.length == 0)
                return;

            for (File dirInfile : files) {
                deleteRecursively(dirInfile);
            }
        }

        file.delete();

        // A failed delete is only logged in debug mode and never reported to the caller.
        if (file.exists())
            if (SdkUrls.debugEnabled)
                Log.e("SL", "文件" + file.toString() + "失败");
    }

    /**
     * 确保正遥下载的文件夹存在
     *
     * @return
     */
    private static final File ensureDownloadingDir() throws IOException {
        if (SdkUrls.debugEnabled)
            Log.e("SL", "confirmPathFile_Root_Downloading");

        if (downloadingDir == null) {
            // The downloading directory is "0" under rootDir, resolved once and then cached in the
            // static field.
            downloadingDir = new File(rootDir, "0");
        }

        // 确保下载总目录的存在
        SdkLoader.ensureDirectory(downloadingDir);
        return downloadingDir;
    }

    /**
     * 清空一个文件夹底下所有的文件或子文件夹.
     *
     * @param dir <br>
     *            如果dir为null,那么会被忽略. <br>
     *            如果dir不为null,不是文件夹,那么会抛出异常.
     */
    private static final void clearDirectory(File dir) {
        // Removes the contents but keeps dir itself. A null or missing dir does nothing, and a
        // non-directory throws IllegalArgumentException, which cleanupOldVersions catches.
        if (dir == null || (!dir.exists()))
            return;

        if (!dir.isDirectory())
            throw new IllegalArgumentException(dir.toString() + "不是一个目录");

        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return;
        }

        for (File file : files)
            deleteRecursively(file);
    }

    /**
     * 确保下载已下载的文件夹存在
     *
     * @return
     */
    private static final File ensureDownloadedDir() throws IOException {
        if (SdkUrls.debugEnabled)
            Log.e("SL", "confirmPathFile_Root_Downloaded");

        if (downloadedDir == null) {
            // The downloaded directory is "1" under rootDir, resolved once and then cached in the
            // static field.
            downloadedDir = new File(rootDir, "1");
        }

        // 确保下载总目录的存在
        SdkLoader.ensureDirectory(downloadedDir);
        return downloadedDir;
    }

    /**
     * 获取锁文件
     *
     * @return
     */
    private static final File obtainLockFile() throws IOException {
        // Resolves directly against downloadedDir, so ensureDownloadedDir must have run; anything
        // at this path that is not a regular file, such as a directory, is replaced by an empty
        // file.
        File filePathDownloadLock = new File(downloadedDir, "x");
        // 清理无用的
        if (!(filePathDownloadLock.exists() && filePathDownloadLock.isFile())) {
            deleteRecursively(filePathDownloadLock);
            filePathDownloadLock.createNewFile();
            if (!(filePathDownloadLock.exists() && filePathDownloadLock.isFile()))
                throw new IOException("lockFile cannot be create");
        }

        return filePathDownloadLock;
    }

    /**
     * 查找给定接口的实现类.优先使用已下载的SDK,没有时使用默认实现.
     */
    public synchronized Class<?> findImplementation(Context context, Class<?> clsInterface) {

        // A context is required only for the first load; once implementations is set, a null
        // context is accepted.
        if ((implementations == null && context == null) || clsInterface == null)
            throw new IllegalArgumentException();

        if (implementations == null) {
            try {
                // The root must be set first, because the next two helpers resolve against it.
                confirmRootDir(context);
                ensureDownloadingDir();
                ensureDownloadedDir();

                // This is the downloaded root "1"; loadImplementations picks the newest version
                // directory inside it.
                File filePathDownloadCurVersion = ensureDownloadedDir();

                try {
                    List<Class<?>> tmpImp = loadImplementations(context, filePathDownloadCurVersion);
                    if (tmpImp != null) {
                        implementations = tmpImp;
                        if (SdkUrls.debugEnabled)
                            Log.e("SL", "load download");
                    }
                } catch (ClassNotFoundException ex) {
                    if (SdkUrls.debugEnabled)
                        ex.printStackTrace();
                }

            } catch (IOException ex) {
                if (SdkUrls.debugEnabled)
                    ex.printStackTrace();
            }

            // Either failure above leaves implementations null, and the bundled classes are used.
            // Once set, the list is never reloaded by this instance, so a version downloaded later
            // is not picked up here.
            if (implementations == null) {
				/* 如果为NULL表示没有可用的下载版本,我们需要载入默认的实现 */
                implementations = new ArrayList<Class<?>>();
                implementations.add(NCardRead.class);
                implementations.add(OCardRead.class);
                implementations.add(BCardRead.class);
                implementations.add(SPCardRead.class);
                if (SdkUrls.debugEnabled)
                    Log.e("SL", "current using default implementation");
            }
        }

        Class<?> clsImpl;
        // Scans in list order for the first class whose directly declared interfaces include
        // clsInterface; an interface inherited through a superclass does not match. A hit is
        // cached, while a miss returns null uncached and is rescanned on every call.
        if (implementationCache.get(clsInterface) == null) {
            for (int i = 0; i < implementations.size(); i++) {
                clsImpl = implementations.get(i);
                for (Class<?> clsSub : clsImpl.getInterfaces())
                    if (clsSub.equals(clsInterface)) {
                        implementationCache.put(clsInterface, clsImpl);
                        return clsImpl;
                    }
            }

            return null;
        } else
            return implementationCache.get(clsInterface);
    }

    private final String readVersion(URL idCardJarMd5URL) throws IOException, InterruptedException {
        // 获取服务器上的版本信息
        byte[] bufferMD5OnServer = Downloader.readBytes(idCardJarMd5URL);

        // The body is decoded with the platform default charset; downloadIfNewer then parses it as
        // a decimal long.
        String strMd5OnServer = new String(bufferMD5OnServer);
        strMd5OnServer = strMd5OnServer.trim();
        return strMd5OnServer;
    }

    void startBackgroundDownload(final Context context, final String ip, final int port) {
        if (SdkUrls.debugEnabled)
            Log.e("SL", "tryDownloadNewSdk2Local");

        // compareAndSet lets only the first caller start a thread, and nothing in this class
        // resets the flag, so later calls return at once.
        if (!SdkLoader.downloadRunning.compareAndSet(false, true)) {
            if (SdkUrls.debugEnabled)
                Log.e("SL", "tryDownloadNewSdk2Local return");
            return;
        }

        Thread dltThread = new Thread() {
            @Override
            public void run() {
                try {
                    if (SdkUrls.debugEnabled)
                        Log.e("SL", "tryDownloadNewSdk2Local run");

                    // 确保各个目录存在
                    confirmRootDir(context);

                    ensureDownloadingDir();

                    ensureDownloadedDir();

                    if (SdkUrls.debugEnabled)
                        Log.e("SL", "tryDownloadNewSdk2Local run 1");

                    File filePathRootAll = confirmRootDir(context);

                    URL uc_VerServer = SdkUrls.buildVersionUrl(ip, port);

                    URL uc_Sdk = SdkUrls.buildSdkUrl(ip, port);

                    if (SdkUrls.debugEnabled)
                        Log.e("SL", "tryDownloadNewSdk2Local run2");

                    // The boolean result is ignored, and every exception from this thread is
                    // logged only in debug mode.
                    downloadIfNewer(context, filePathRootAll, uc_VerServer, uc_Sdk);

                } catch (IOException ex) {
                    if (SdkUrls.debugEnabled)
                        ex.printStackTrace();
                } catch (InterruptedException ex) {
                    if (SdkUrls.debugEnabled)
                        ex.printStackTrace();
                } catch (Exception ex) {
                    if (SdkUrls.debugEnabled)
                        ex.printStackTrace();
                }
            }

        };
        // A daemon thread does not keep the process alive, so a download can be cut off at exit;
        // cleanupOldVersions removes such partial files on the next update.
        dltThread.setDaemon(true);

        dltThread.start();

    }

    /**
     * 确保目录存在.如果存在同名的文件,会尝试把它删掉.
     *
     * @param file
     * @throws IOException
     */
    private static final File ensureDirectory(File file) throws IOException {
        if (!file.exists()) {
            file.mkdirs();
            if (!file.exists()) // 因为在创建的过程中有可能有意外状况
                throw new IOException("无法创建SDK总目录");

        } else if (file.exists() && (!file.isDirectory())) {
            // 需要注意的是,目录存在,但不是一个文件夹,一般来说是存在了一个同名的文件,需要把它删掉
            if (SdkUrls.debugEnabled)
                Log.w("SL", "目录存在，但不是一个文件夹:" + file.toString());

            // In this branch the same-named file is only deleted; no directory is created in its
            // place on this call.
            file.delete();

            if (file.exists())
                if (SdkUrls.debugEnabled)
                    Log.w("SL", "目录存在，但不是一个文件夹，且删除失败" + file.toString());
        }
        return file;
    }

}
