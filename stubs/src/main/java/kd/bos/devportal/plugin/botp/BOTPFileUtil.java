// Stand-in for the host platform's BOTPFileUtil: names the deploy file extension of a rule list.
package kd.bos.devportal.plugin.botp;

public class BOTPFileUtil {
	private final String extension;

	public BOTPFileUtil(String extension) {
		this.extension = extension;
	}

	public String getExtension() {
		return extension;
	}
}
