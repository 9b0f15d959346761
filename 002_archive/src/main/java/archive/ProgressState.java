/*
 * Names the phases AssetImportTask reports for the file it is currently on.
 */
package archive;

public enum ProgressState
{
	ANALYZING, WAITING, CONSUMING, SKIPPED;
}
