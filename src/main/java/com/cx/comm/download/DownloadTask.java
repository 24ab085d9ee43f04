package com.cx.comm.download;

import android.text.TextUtils;

import com.cx.comm.utils.report.ReportUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.http.app.RedirectHandler;
import org.xutils.http.request.UriRequest;
import org.xutils.x;

/**
 * One download of bean mT. Both listeners are held weakly, so callers must keep them referenced or
 * they stop receiving callbacks.
 */
public class DownloadTask<T extends DownloadBean> implements Callback.ProgressCallback<File> {

	private WeakReference<OnDownloadListenerForWhere<T>> mDownloadListenerForWhereWref;
	private WeakReference<OnDownloadListenerForManager<T>> mDownloadListenerForManagerWref;

	public static final String CANCELED_BY_USER = "cancelled by user";
	private Cancelable mCancelable;
	private boolean canceledByUser;
	private RequestParams mRequestParams;

	private T mT;
	private String where;
	private String key;

	public DownloadTask(String where, String downloadPath, T mT,
			OnDownloadListenerForWhere<T> onDownListener) {

		/**
		 * key 是apkname url 是网络地址 path 本地下载地址
		 *
		 * postfix 后缀名
		 */
		this.where = where;
		// The key is fixed here. Later changes to the bean's key are not seen by DownloadManager
		// lookups.
		key = mT.getKey();

		String downloadFullPath = DownloadBean.gestDownloadPath(downloadPath, mT);

		// Overwrites the bean's path with the computed full path, which start() then cuts at its
		// last "_".
		mT.setPath(downloadFullPath);
		this.mT = mT;

		if (onDownListener != null) {
			mDownloadListenerForWhereWref = new WeakReference<OnDownloadListenerForWhere<T>>(onDownListener);
		}
	}


	private void onManagerCallback(int status, String where, Object obj) {
		if (mDownloadListenerForManagerWref != null && mDownloadListenerForManagerWref.get() != null) {
			mDownloadListenerForManagerWref.get().onManagerCallback(status, where, this, mT, obj);
		}
	}

	private void onWhereCallback(int status, Object obj) {
		if (mDownloadListenerForWhereWref != null && mDownloadListenerForWhereWref.get() != null) {
			mDownloadListenerForWhereWref.get().onWhereCallback(status, mT, obj);
		}
	}
	
	public String getKey() {
		return key == null ? (key = "") : key;
	}

	@Override
	public void onCancelled(CancelledException excption) {
		// A user stop already reports CANCELLED from stop(). The flag suppresses the library's own
		// cancel or error callbacks that follow, so the cancel is not reported twice.
		if (!canceledByUser) {
			onManagerCallback(DownloadBean.STATUS_CANCELLED, where, excption);
			onWhereCallback(DownloadBean.STATUS_CANCELLED, excption);
		}
	}

	@Override
	public void onError(Throwable excption, boolean isThrownOnCallBack) {
		if (!canceledByUser) {
			onManagerCallback(DownloadBean.STATUS_ERROR, where, excption);
			onWhereCallback(DownloadBean.STATUS_ERROR, excption);
		}
	}

	@Override
	public void onFinished() {
		// FINISHED goes only to the manager, which removes the task from its group. It is the last
		// callback of a request, so a stopped task that starts again reports its errors again.
		canceledByUser = false;
		onManagerCallback(DownloadBean.STATUS_FINISHED, where, null);
	}

	@Override
	public void onLoading(long totalSize, long downloadSize, boolean isDownloading) {
		if (mT != null) {
			mT.setLength(totalSize);
			mT.setCurrent(downloadSize);

			// An unknown total gives a near-zero result instead of dividing by zero. With total 0
			// and 500 downloaded, 50000/50000 = 1. With both 0, 0/100 = 0. With total 2000 and 500
			// downloaded, progress is 25.
			long denominator = totalSize == 0L ? (downloadSize == 0L ? 1L : downloadSize) * 100L : totalSize;
			mT.setProgress((int) (100L * downloadSize / denominator));
		}
		if (mDownloadListenerForManagerWref != null && mDownloadListenerForManagerWref.get() != null) {
			mDownloadListenerForManagerWref.get().onManagerCallback(DownloadBean.STATUS_LOADING, where, this, mT, null);
		}
		if (mDownloadListenerForWhereWref != null && mDownloadListenerForWhereWref.get() != null) {
			mDownloadListenerForWhereWref.get().onWhereCallback(DownloadBean.STATUS_LOADING, mT, null);
		}
	}

	@Override
	public void onStarted() {

	}

	@Override
	public void onSuccess(File result) {
		// The file is downloaded under a temporary name and renamed to the full path. If the
		// rename fails, the downloaded file is deleted and the download ends in an error.
		File finalFile = new File(mT.getPath());
		if (!result.renameTo(finalFile)) {
			result.delete();
			onError(new Throwable("can not rename to " + finalFile), false);
			return;
		}

		onManagerCallback(DownloadBean.STATUS_SUCCESS, where, finalFile);
		onWhereCallback(DownloadBean.STATUS_SUCCESS, finalFile);

		String org = mT.getOrg();
		// A pre-install is reported as an automatic download, anything else as a manual one. org
		// is sent only when non-empty.
		int type = mT.isPreInstall() ? ReportUtils.APP_AUTO_DOWNLOAD : ReportUtils.APP_MANUAL_DOWNLOAD;
		if (TextUtils.isEmpty(org)) {
			ReportUtils.postReport(mT.getKey(), mT.getVersion(), type);
		} else {
			ReportUtils.postReport(mT.getKey(), mT.getVersion(),org,type);
		}
	}

	@Override
	public void onWaiting() {
		onManagerCallback(DownloadBean.STATUS_WAITING, where, null);
		onWhereCallback(DownloadBean.STATUS_WAITING, null);
	}

	public void setDownListener(OnDownloadListenerForWhere<T> listener) {
		if (listener != null) {
			mDownloadListenerForWhereWref = new WeakReference<OnDownloadListenerForWhere<T>>(listener);
		}
	}

	/**
	 * 开始下载
	 *
	 * @param executor                   下载线程池(可以是null)
	 * @param onDownloadListenerForManager 下载管理器的监听器
	 * @return 是否启动成功
	 */
	public boolean start(Executor executor, OnDownloadListenerForManager<T> onDownloadListenerForManager) {
		boolean result = true;
		if (onDownloadListenerForManager != null) {
			mDownloadListenerForManagerWref = new WeakReference<OnDownloadListenerForManager<T>>(onDownloadListenerForManager);
		}
		do {
			// A null bean or empty URL fails at once and is reported through onError.
			if (mT == null || mT.getUrl().length() == 0) {
				result = false;
				break;
			}
			// Parameters are built once, so a second start reuses them and resumes into the same
			// file.
			if (mRequestParams == null) {
				mRequestParams = new RequestParams(mT.getUrl());
				mRequestParams.setAutoResume(true);
				mRequestParams.setAutoRename(false);
				mRequestParams.setUseCookie(false);

				// The temporary path is the full path up to its last "_" plus the version:
				// "/sdcard/download/game_1.2.apk" gives "/sdcard/download/game_1.2".
				final String tempFilePath = mT.getPath().substring(0, mT.getPath().lastIndexOf("_") + 1) + mT.getVersion();
				mRequestParams.setSaveFilePath(tempFilePath);

				mRequestParams.setRedirectHandler(new RedirectHandler() {
					@Override
					public RequestParams getRedirectParams(UriRequest request) {
						// A redirect keeps the same settings and temporary file, and passes on
						// this handler so further redirects are followed the same way.
						RequestParams requestParams = new RequestParams(request.getResponseHeader("Location"));
						requestParams.setAutoResume(true);
						requestParams.setAutoRename(false);
						requestParams.setUseCookie(false);
						requestParams.setSaveFilePath(tempFilePath);
						requestParams.setRedirectHandler(this);
						requestParams.setCancelFast(true);
						return requestParams;
					}
				});
				if (executor != null) {
					mRequestParams.setExecutor(executor);	//设置下载的线程池
				}
				//设置在open() 到 callback.onStarted() 这段时间内是否允许取消任务
				//如果为true，则不需要等待任务内部初始化及文件打开等操作
				//而直接回调callback.onCancelled()
				mRequestParams.setCancelFast(true);
			}
			mCancelable = x.http().get(mRequestParams, this);
			// WAITING is reported right after submitting, before the result is checked.
			onWaiting();
			result = mCancelable != null;
		} while (false);

		if (!result) {
			onError(new Throwable("maybe url is empty!"), false);
		}
		return result;
	}

	/**
	 * 停止下载(内部调用cancelable.cancel())
	 */
	public void stop() {
		// Does nothing before start(). The flag is set before cancel() so that the callbacks
		// raised by the cancel are ignored.
		if (mCancelable != null) {
			canceledByUser = true;
			mCancelable.cancel();
			CancelledException cancelledException = new CancelledException(CANCELED_BY_USER);
			onManagerCallback(DownloadBean.STATUS_CANCELLED, where, cancelledException);
			onWhereCallback(DownloadBean.STATUS_CANCELLED, cancelledException);
		}
	}

	/**
	 * 为DownloadTask提供的给来自不同地方的监听器的接口
	 */
	public interface OnDownloadListenerForWhere<T extends DownloadBean> {
		public void onWhereCallback(int status, T obj, Object desc);
	}

	/**
	 * 为DownloadManager提供的给来自不同地的监听器的接口
	 */
	public interface OnDownloadListenerForManager<T extends DownloadBean> {
		public void onManagerCallback(int status, String where, DownloadTask<T> downTask, T downBean, Object desc);
	}

	@Override
	public String toString() {
		return key + ":" + super.toString();
	}
}
