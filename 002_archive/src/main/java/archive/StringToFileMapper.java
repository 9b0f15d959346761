/*
 * Adapts path strings to File objects for CollectionUtils.map; apply casts its argument to String,
 * so any other type throws ClassCastException.
 */
package archive;

import java.io.File;

class StringToFileMapper implements Transformer2
{
	final AssetImportTask task;

	StringToFileMapper(AssetImportTask task)
	{
		this.task = task;
	}

	public File toFile(String path)
	{
		return new File(path);
	}

	@Override
	public Object apply(Object obj)
	{
		return toFile((String) obj);
	}

}
