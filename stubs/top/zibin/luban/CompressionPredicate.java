// Stand-in for Luban-turbo's image compressor (not served by a registry we reach).
package top.zibin.luban;

public interface CompressionPredicate {
    /** False leaves the file at this path uncompressed. */
    boolean apply(String path);
}
