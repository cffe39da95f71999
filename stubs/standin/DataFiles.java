/*
 * Stand-in for the vendor's content server that games download data from (the data_url setting):
 * it serves the files under a local folder, the request path less the endpoint's prefix naming the
 * file, and answers "Range: bytes=N-" with the rest of the file (206), as resumed downloads ask.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

public final class DataFiles implements StandInServer.Endpoint
{
	private final String mPrefix;
	private final File mFolder;

	/** Use as server.handle(prefix, new DataFiles(prefix, folder)). */
	public DataFiles(String prefix, File folder)
	{
		mPrefix = prefix;
		mFolder = folder;
	}

	@Override
	public StandInServer.Answer handle(StandInServer.Request request) throws IOException
	{
		File file = new File(mFolder, request.path.substring(mPrefix.length()));
		if (!file.isFile()) {
			return new StandInServer.Answer(404, "");
		}
		byte[] content = Files.readAllBytes(file.toPath());
		String range = request.header("Range");
		if (range == null || !range.startsWith("bytes=") || !range.endsWith("-")) {
			return new StandInServer.Answer(200, content);
		}
		int from = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
		if (from >= content.length) {
			return new StandInServer.Answer(416, "").header("Content-Range", "bytes */" + content.length);
		}
		return new StandInServer.Answer(206, Arrays.copyOfRange(content, from, content.length))
				.header("Content-Range", "bytes " + from + "-" + (content.length - 1) + "/" + content.length);
	}
}
