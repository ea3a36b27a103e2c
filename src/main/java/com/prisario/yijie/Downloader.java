/*
 * Downloads one zip archive on a background thread, resuming a partial file with an HTTP Range
 * request. It checks the file against an optional MD5, extracts it under a store root, and reports
 * progress and the outcome to Lua global functions on the GL thread. startTask sets the URL and
 * store root and starts the thread. run calls downloadOneFile, which chains getHttpURLConnection,
 * readConnectionData, checkFileMD5Code and unzip, and retries recursively on failure. Each
 * instance carries a single task's url and storeRoot.
 */
package com.prisario.yijie;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class Downloader implements Runnable{
    /**
     * Progress fractions are formatted with at most six decimals and no trailing zeros, e.g. 0.5
     * becomes "0.5".
     */
    private static DecimalFormat DF = new DecimalFormat("#.######");

	private final GameSDKAnstract activity;
	private String url;
	private String storeRoot;
    /**
     * An empty or null value disables verification, and the downloaded file is then always
     * accepted.
     */
    private String md5;

    public Downloader(GameSDKAnstract activity, String md5) {
		this.activity = activity;
        this.md5 = md5;
	}

    private static boolean checkFileMD5Code(File file, String md5) {
        if (md5 == null || md5.length() == 0) {
            return true;
        }

        FileInputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");

            in = new FileInputStream(file);
            byte[] buffer = new byte[2048];

            int len = 0;
            // Hashes the whole file in 2 KB chunks. The digest is then rendered as lowercase hex
            // and compared to md5 ignoring case.
            while ((len = in.read(buffer)) > 0) {
                digest.update(buffer, 0, len);
            }

            char[] hexs = {
                    '0','1','2','3','4','5','6','7','8','9',
                    'a','b','c','d','e','f'
            };
            byte[] bs = digest.digest();

            char[] cs = new char[bs.length * 2];
            int k = 0;
            for (int j = 0; j < bs.length; j++) {
                byte b = bs[j];
                // Each byte becomes two hex characters, high nibble first. The & 0xf discards the
                // sign bits that >>> brings in for negative bytes.
                cs[k++] = hexs[b >>> 4 & 0xf];
                cs[k++] = hexs[b & 0xf];
            }
            String result = new String(cs);

            return result.equalsIgnoreCase(md5);
        } catch (Exception e) {
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e2) {};
            }
        }
    }

	private static boolean downloadOneFile(String url, String storeRoot, Downloader downloader, int retryCount) {
		HttpURLConnection client = null;
		try {
			// The local file is named after the last URL path segment inside storeRoot. An
			// existing file of that name sets the resume offset.
			File localFile = new File(storeRoot + url.substring(url.lastIndexOf("/") + 1));
			long startPos = 0;
			if (localFile.exists()) {
				startPos = localFile.length();
			}
            // 发起请求
            client = getHttpURLConnection(url, startPos);
			if (client != null) {
                // 读数据
                readConnectionData(client, downloader, localFile, startPos);
			}
            // 关链接
            if (client != null) {
                client.disconnect();
            }
            // Also reached when client is null or the server answered 416. The file on disk is
            // then verified as is.
            if (checkFileMD5Code(localFile, downloader.md5)) {
                // 解压
                unzip(localFile, storeRoot);
                return true;
            } else {
                localFile.delete();
                // retryCount starts at 0 and gives up once it exceeds 50, so there are at most 52
                // attempts in all. The recursion depth grows by one per retry.
                if (retryCount > 50) {
                    return false;
                }
                return downloadOneFile(url, storeRoot, downloader, retryCount + 1);
            }
		} catch (Exception e) {
			if (client != null) {
				client.disconnect();
			}
            if (retryCount > 50) {
                return false;
            }
            // 失败重试
            try{Thread.sleep(1000);}catch(Exception e2){}
            return downloadOneFile(url, storeRoot, downloader, retryCount + 1);
		}
	}

    private static HttpURLConnection getHttpURLConnection(String url, long startPos) throws Exception{
        HttpURLConnection client = (HttpURLConnection)new URL(url).openConnection();
		client.setRequestMethod("GET");
		client.setInstanceFollowRedirects(true);
		client.setDoOutput(false);
		client.setDoInput(true);
        if (startPos > 0) {
            // Asks for the rest of the file from the current local length onward, e.g.
            // "bytes=1000-" when 1000 bytes already exist.
            client.setRequestProperty("Range", String.format("bytes=%d-", startPos));
        }
        client.connect();
        return client;
    }

    private static void readConnectionData(HttpURLConnection client, Downloader downloader, File localFile, long startPos) throws Exception{
        InputStream in = null;
        FileOutputStream out = null;
        try {
            int responseCode = client.getResponseCode();
            // 416: 请求范围无效，文件已下载完整
            if (responseCode == 416) {
                return;
            }
            // 200: 服务器忽略了 Range，返回整个文件，从头重写
            if (responseCode == HttpURLConnection.HTTP_OK) {
                startPos = 0;
            }
            // For a 206 reply the content length covers only the remaining bytes, so the existing
            // length is added back. With 1000 bytes on disk and 3000 returned, the total is 4000,
            // and after the first 2048-byte chunk the progress is 3048/4000 = 0.762.
            float totalSize = client.getContentLength() + startPos;
            in = client.getInputStream();
            // The file is appended to only while resuming. After a 200 reply startPos is 0, and
            // the existing file is overwritten.
            out = new FileOutputStream(localFile, startPos > 0);
            byte [] buffer = new byte[2048];
            int len = 0;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                startPos += len;
                downloader.setDownloadPrcent(startPos / totalSize);
            }
            out.flush();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        String basePath = baseDir.getPath();
        String path = file.getCanonicalPath();
        // The base path is taken from an already canonical directory, so equal strings mean the
        // entry names the store root itself.
        if (path.equals(basePath)) {
            return true;
        }
        // The separator is appended before the prefix test so that a sibling such as "/data/abc"
        // does not count as inside "/data/ab".
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return path.startsWith(basePath);
    }

	private static void unzip(File zipFile, String storeRoot) throws Exception{
		FileInputStream in = null;
		ZipInputStream zin = null;
        FileOutputStream out = null;
		byte[] buffer = new byte[2048];
		int len = 0;
		try {
            in = new FileInputStream(zipFile);
            zin = new ZipInputStream(in);
            File baseDir = new File(storeRoot).getCanonicalFile();
            ZipEntry entry = zin.getNextEntry();
            while (entry != null) {
                // Entry names are joined directly onto storeRoot, which unzip expects to end in a
                // separator (startTask ensures this). Entries whose canonical path leaves the root
                // are skipped rather than extracted.
                File entryFile = new File(storeRoot + entry.getName());
                if (!isInsideDir(baseDir, entryFile)) {
                    zin.closeEntry();
                    entry = zin.getNextEntry();
                    continue;
                }
                if (!entry.isDirectory()) {
                    try {
                        File parentFile = entryFile.getParentFile();
                        // Parent directories are created on demand because archives may list files
                        // without separate directory entries.
                        if (!parentFile.exists()) {
                            parentFile.mkdirs();
                        }
                        // Existing files are overwritten. Each entry is read from the
                        // ZipInputStream until it returns -1 at the end of that entry.
                        out = new FileOutputStream(entryFile);
                        while ((len = zin.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                    } finally {
                        if (out != null) {
                            out.close();
                        }
                    }
                } else {
                    entryFile.mkdirs();
                }
                zin.closeEntry();
                entry = zin.getNextEntry();
            }
		} finally {
			if (zin != null) {
				try {
					zin.close();
				} catch (Exception e) {
				}
			}
            if (in != null) {
                try{
                    in.close();
                }catch(Exception e){
                }
            }
            // 无论解压是否成功都删除压缩包
            zipFile.delete();
		}
	}

	@Override
	public void run() {
		// Blocks this background thread through all retries. Afterwards the URL is passed to
		// onFileDownLoadSucc or onFileDownLoadFail on the GL thread.
		boolean ret = downloadOneFile(url, storeRoot, this, 0);
		final String func = ret ? "onFileDownLoadSucc" : "onFileDownLoadFail";
		if (activity != null) {
			activity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					try {
						// Lua errors are swallowed so that a failing script callback cannot crash
						// the GL thread.
						Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(func, Downloader.this.url);
					} catch (Exception e) {
					}
				}
			});
		}
	}

	/**
	 * Called from readConnectionData after every chunk, with a fraction normally between 0 and 1.
	 * Each call posts a separate task to the GL thread.
	 */
	public void setDownloadPrcent(float s){
        final String datas = DF.format(s);
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("onFileDownloadProgress", datas);
                } catch (Exception e) {
                }
            }
        });
    }

	public void startTask(String url, String downloadPath, String storeRoot) {
		// The url argument is a format pattern, and downloadPath fills its placeholder to give the
		// final download URL.
		this.url = String.format(url, downloadPath);
		// Ensures a trailing slash, since downloadOneFile and unzip build paths by plain string
		// concatenation.
		this.storeRoot = storeRoot.endsWith("/") ? storeRoot : (storeRoot + "/");
		new Thread(this).start();
	}


}
