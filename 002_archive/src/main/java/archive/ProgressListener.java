package archive;

public interface ProgressListener {

  /**
   * Receives progress as an int size and a long amount.
   */
  public void onProgress(int size, long amount);

}
