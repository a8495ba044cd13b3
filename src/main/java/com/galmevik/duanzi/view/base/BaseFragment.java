/*
 * Gives fragments the host activity's request, presenter and toast helpers by casting
 * getActivity() to BaseActivity, so any fragment using them must be hosted by a BaseActivity.
 * onNetFinished here is an empty hook for subclasses to override.
 */
package com.galmevik.duanzi.view.base;

import android.support.v4.app.Fragment;

import com.galmevik.duanzi.api.HttpUtils;
import com.galmevik.duanzi.api.RequestManager;

public class BaseFragment extends Fragment {

	public void sendRequest(int requestId, int requestCode, RequestManager.RequestTask task) {
		((BaseActivity) getActivity()).sendRequest(requestId, requestCode, task);
	}

	public RequestManager getPresenter() {
		return ((BaseActivity) getActivity()).presenter;
	}

	public void showMessage(String content) {
		getBaseActivity().showMessage(content);
	}

	public BaseActivity getBaseActivity() {
		return (BaseActivity) getActivity();
	}

	/**
	 * 统一数据访问的结果
	 * 
	 * @param result
	 *            请求结果
	 */
	public void onNetFinished(int requestId, int requestCode, HttpUtils.HttpResult result) {

	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}
}
