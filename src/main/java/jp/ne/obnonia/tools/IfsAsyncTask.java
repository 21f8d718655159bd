package jp.ne.obnonia.tools;

/**
 * 非同期処理のインターフェース: cancellation and progress of a running job.
 */
public interface IfsAsyncTask {
	public void onCancel(boolean mayInterruptIfRunning);

	public boolean isCancelled();

	public void notifyProgress(int maxValue, int value);

	public int getMaxProgressValue();
}
