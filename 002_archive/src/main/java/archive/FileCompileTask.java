package archive;

import arc.file.matching.ConstructMetadata;
import arc.file.matching.FileSystemCompiler;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a FileSystemCompiler over a list of files as one group: where FileSystemTaskRunner hands
 * the cursor's files to the profile one at a time, this gives them all to one rule together, named
 * after the compiler's root (their common ancestor, on which the caller builds the compiler).
 */
public class FileCompileTask extends FileSystemTaskRunner {

	private FileMatcher rule;

	public FileCompileTask(FileSystemCompiler compiler, FileMatcher rule,
			CompileOptions options, FileCursor files) {
		super(compiler, options, files);
		this.rule = rule;
	}

	@Override
	protected void runCompiler(FileSystemCompiler compiler, FileVisitor consumer,
			CompileOptions options, FileCursor files)
			throws ConstructMetadata.ConstructMetadataException,
			FileSystemCompiler.ExTerminated {

		// The cursor is drained first because compileFileList takes the whole list at once; an
		// empty cursor gives an empty list.
		List list = new ArrayList();
		while (files.hasRemaining()) {
			list.add(files.next());
		}
		// The root's absolute path names the group.
		compiler.compileFileList(rule, compiler.getRootFile().getAbsolutePath(), list, consumer,
				options.source(), options.target());
	}
}
