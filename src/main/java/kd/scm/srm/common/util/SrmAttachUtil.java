/*
 * Turns an attachment collection into a batch-download directory. Each row's referenced file
 * yields a download entry that is named after the file and points at the storage path taken from
 * its URL.
 */
package kd.scm.srm.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SrmAttachUtil {
    private static Log log = LogFactory.getLog(SrmAttachUtil.class);

    /**
     * 构建附件批量下载目录
     *
     * @param attachment 附件DynamicObjectCollection 对象
     * @param fileName   目录名
     * @return 包含全部附件的下载目录
     */
    public static BatchDownloadRequest.Dir buildAttachDir(DynamicObjectCollection attachment, String fileName) {

        BatchDownloadRequest.Dir dir = new BatchDownloadRequest.Dir(fileName);

        List<BatchDownloadRequest.File> fileList = new ArrayList<>();

        for (DynamicObject attach : attachment) {
            DynamicObject attachInfo = attach.getDynamicObject("fbasedataid");
            String url = attachInfo.getString("url");
            // The path is the URL text after path=, cut at &kdedcba when that is present, then
            // URL-decoded; for example ...path=%2Fa%2Fb.pdf&kdedcba=1 becomes /a/b.pdf.
            String path = StringUtils.substringAfter(url, "path=");
            if (path.contains("&kdedcba")) {
                path = StringUtils.substringBefore(path, "&kdedcba");
            }
            try {
                path = URLDecoder.decode(path, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                log.error("编码转换异常：" + e.getMessage());
            }
            String name = attachInfo.getString("name");

            BatchDownloadRequest.File file = new BatchDownloadRequest.File(name, path);

            fileList.add(file);
        }

        // An empty collection yields a directory with no files.
        dir.setFiles(fileList.toArray(new BatchDownloadRequest.File[fileList.size()]));
        return dir;
    }
}
