/*
 * Holds only a nested checked exception that marks a cancelled upload as an S3Exception.
 */
package arc.amazon;

public class S3Facade {

    public static class S3UploadCancelledException extends S3Exception {
    }
}
