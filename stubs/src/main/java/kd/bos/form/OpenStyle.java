// Stand-in for the host platform's OpenStyle: how a form is opened.
package kd.bos.form;

public class OpenStyle {
	private ShowType showType = ShowType.Default;

	public ShowType getShowType() {
		return showType;
	}

	public void setShowType(ShowType showType) {
		this.showType = showType;
	}
}
