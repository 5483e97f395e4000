// Stand-in for the host platform's IEntityOperate: an operation run from a form.
package kd.bos.entity.operate;

public interface IEntityOperate {
	void setCancelRefresh(boolean cancelRefresh);

	boolean isCancelRefresh();
}
