// Stand-in for the host platform: a batch download request of the file service (folders of files: name and storage path).
package kd.bos.fileservice;

public class BatchDownloadRequest {

    /** A named folder of files. */
    public static class Dir {

        private final String name;
        private File[] files = new File[0];

        public Dir(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public File[] getFiles() {
            return files;
        }

        public void setFiles(File[] files) {
            this.files = files;
        }
    }

    /** One file: its display name and storage path. */
    public static class File {

        private final String name;
        private final String path;

        public File(String name, String path) {
            this.name = name;
            this.path = path;
        }

        public String getName() {
            return name;
        }

        public String getPath() {
            return path;
        }
    }
}
