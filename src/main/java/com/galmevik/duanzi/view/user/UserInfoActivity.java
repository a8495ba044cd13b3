/*
 * Lets a signed-in user view and edit profile fields (nickname, sex, birthday, avatar, parent
 * invite code) and start binding of a phone number, WX or QQ account. Clicks open dialogs or other
 * activities. A confirmed dialog value is parked in pendingValue or pendingSex and sent through
 * sendRequest, and onNetFinished routes each reply by request code (1000 for profile edits, 1005
 * for the invite code, 1100 for the profile fetch) to applyPendingUpdate and refreshUserInfo. An
 * avatar change runs as a chain of activity results: gallery or camera, then crop, then a
 * background upload whose returned name is submitted as edit 1003.
 */
package com.galmevik.duanzi.view.user;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galmevik.duanzi.R;
import com.galmevik.duanzi.api.HttpUtils;
import com.galmevik.duanzi.api.HttpUtils.HttpResult;
import com.galmevik.duanzi.api.JokeApi;
import com.galmevik.duanzi.image.ImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galmevik.duanzi.model.CurrentUser;
import com.galmevik.duanzi.util.FileUtil;
import com.galmevik.duanzi.util.Logger;
import com.galmevik.duanzi.view.base.BaseActivity;
import com.galmevik.duanzi.view.widget.CircleImageView;
import com.galmevik.duanzi.widget.BaseDialog;
import com.galmevik.duanzi.wxapi.QQEntryActivity;
import com.galmevik.duanzi.wxapi.WXEntryActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account screen for a signed-in user. Each edit is sent to the server first, and the local
 * CurrentUser is only changed after the server reply has no "Error".
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener{
	private static final String LOG_TAG  = "UserInfoActivity";

	private String title = "账号管理";   //标题
	private CircleImageView iconView;     //头像
	private TextView userIdView;		  //用户id
	private TextView nameView;     		  //名称
	private TextView sexView;    		  //性别
	private TextView birthdayView;        //生日
	private TextView phoneView;   		  //电话号码 
	private TextView wxNameView;   		  //微信 
	private TextView qqNameView;   		  //QQ
	private TextView inviteCodeView;      //邀请码
	private TextView parentInviteCodeView;//上级邀请码
	
	private RadioGroup sexRadio;                  //性别选择器
	private EditText nicknameInput;				  //名称输入框
	private EditText inviteCodeInput;				  //邀请码输入框
	private DatePicker birthdayPicker;            //生日选择框
	
	private View phoneArrowView;          //电话图标
	private View wxArrowView;             //微信图标
	private View qqArrowView;             //QQ图标
	private View nameLayout;              //昵称行
	private View sexLayout;               //性别行
	private View birthdayLayout;          //生日行
	private View phoneLayout; 			  //电话行
	private View wxNameLayout; 			  //微信行
	private View qqNameLayout; 			  //QQ行
	private View inviteCodeLayout;        //邀请码行
	private View parentInviteCodeLayout;  //上级邀请码行
	private View parentInviteArrowView;   //上级邀请码箭头
	private View modifyPasswordLayout;    //修改密码行
	private TextView exitView;            //退出登陆
	
	
	/**
	 * One slot shared by all dialogs: it holds a nickname (1001), avatar name (1003), birthday
	 * (1004) or invite code (1005), whichever was confirmed last, until applyPendingUpdate or an
	 * error reply resets it to "".
	 */
	private String pendingValue = ""; 
	/**
	 * Sent by the sex dialog and copied into CurrentUser on a 1002 success; reset to 0 after every
	 * 1000 or 1005 reply.
	 */
	private int pendingSex = 0;//男1，女2，默认保密0
	
	
	/**
	 * Tourist accounts never reach this screen; they are sent to the tourist registration screen
	 * instead.
	 */
	public static void start( Activity activity) {
		if (CurrentUser.getInstance().isTourist()) {
			TouristRegisterActivity.start(activity);
		} else {
			activity.startActivity(new Intent( activity,UserInfoActivity.class));
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userinfo_layout);
		initTitleBar(title);
		
		//初始化view
		iconView = (CircleImageView)findViewById(R.id.userinfo_icon);
		userIdView = (TextView)findViewById(R.id.userinfo_userid);
		nameView = (TextView)findViewById(R.id.userinfo_name);
		sexView = (TextView)findViewById(R.id.userinfo_sex);
		birthdayView = (TextView)findViewById(R.id.userinfo_birthday);
		phoneView = (TextView)findViewById(R.id.userinfo_pnumber);
		wxNameView = (TextView)findViewById(R.id.userinfo_wxname);
		qqNameView = (TextView)findViewById(R.id.userinfo_qqname);
		exitView = (TextView)findViewById(R.id.userinfo_exit);
		
		phoneArrowView = findViewById(R.id.userinfo_pnumber_arraw);
		wxArrowView = findViewById(R.id.userinfo_wxname_arraw);
		qqArrowView = findViewById(R.id.userinfo_qqname_arraw);
		
		nameLayout = findViewById(R.id.userinfo_name_layout);
		sexLayout = findViewById(R.id.userinfo_sex_layout);
		birthdayLayout = findViewById(R.id.userinfo_birthday_layout);
		phoneLayout = findViewById(R.id.userinfo_pnumber_layuout);
		wxNameLayout = findViewById(R.id.userinfo_wxname_layout);
		qqNameLayout = findViewById(R.id.userinfo_qqname_layout);
		
		modifyPasswordLayout = findViewById(R.id.userinfo_modifypd_layout);
		// Every clickable row shares this activity as listener, and onClick tells them apart by
		// comparing view identity.
		iconView.setOnClickListener(this);
		nameLayout.setOnClickListener(this);
		sexLayout.setOnClickListener(this);
		birthdayLayout.setOnClickListener(this);
		phoneLayout.setOnClickListener(this);
		wxNameLayout.setOnClickListener(this);
		qqNameLayout.setOnClickListener(this);
		modifyPasswordLayout.setOnClickListener(this);
		exitView.setOnClickListener(this);
		
		inviteCodeView  = (TextView)findViewById(R.id.userinfo_invitecode);
		parentInviteCodeView = (TextView)findViewById(R.id.userinfo_parentinvitecode);
		inviteCodeLayout = findViewById(R.id.userinfo_invitecode_layout);
		parentInviteCodeLayout = findViewById(R.id.userinfo_parentinvitecode_layout);
		parentInviteArrowView = findViewById(R.id.userinfo_parentinvitecode_arrow);
		
		inviteCodeLayout.setOnClickListener(this);
		parentInviteCodeLayout.setOnClickListener(this);
		
		// The fetch runs asynchronously, so refreshUserInfo first shows the cached CurrentUser and
		// runs again when the 1100 reply arrives.
		requestUserInfo();
		refreshUserInfo();
	}
	
	/**
	 * 用当前用户信息刷新界面
	 */
	private void refreshUserInfo() {
		//更新用户头像、昵称、id
		ImageLoader.getInstance().displayImage(CurrentUser.getInstance().getAvatarUrl(),iconView, ImageOptions.userIconOptions());
		// Reads every value straight from the CurrentUser singleton, so it can be called again
		// after any change there: from onCreate, after a 1100 fetch, and after a confirmed edit.
		nameView.setText(CurrentUser.getInstance().getNickName());
		userIdView.setText("ID:"+CurrentUser.getInstance().getUserId());
		
		//在更新界面上标注用户性别，保密，男或女
		if(CurrentUser.getInstance().getSex()==0) {
			// Sex codes 0, 1 and 2 map to secret, male and female; any other value leaves the text
			// as it was.
			sexView.setText("保密");
		}else if(CurrentUser.getInstance().getSex()==1) {
			sexView.setText("男");
		}else if(CurrentUser.getInstance().getSex()==2) {
			sexView.setText("女");
		}
		
		//更新生日、手机号、微信名称、QQ名称
		birthdayView.setText(CurrentUser.getInstance().getBirthday());
		// A bound value hides the row's arrow. This matches onClick, which only acts on the phone,
		// WX, QQ and parent invite rows while the value is still empty.
		if (TextUtils.isEmpty( CurrentUser.getInstance().getMobileNumber())) {
			phoneView.setText("未绑定");
		} else {
			phoneView.setText(CurrentUser.getInstance().getMobileNumber());
			phoneArrowView.setVisibility(View.INVISIBLE);
		}
		
		if (TextUtils.isEmpty( CurrentUser.getInstance().getWxNickName())) {
			wxNameView.setText("未绑定");
		} else {
			wxNameView.setText(CurrentUser.getInstance().getWxNickName());
			wxArrowView.setVisibility(View.INVISIBLE);
		}
		
		if (TextUtils.isEmpty( CurrentUser.getInstance().getQqNickName())) {
			qqNameView.setText("未绑定");
		} else {
			qqNameView.setText(CurrentUser.getInstance().getQqNickName());
			qqArrowView.setVisibility(View.INVISIBLE);
		}
		
		// The user's own invite code is shown as is, with no placeholder when empty.
		inviteCodeView.setText(CurrentUser.getInstance().getInviteCode());
		if(TextUtils.isEmpty( CurrentUser.getInstance().getParentInviteCode())) {
			parentInviteCodeView.setText("未绑定");
		}else {
			parentInviteCodeView.setText(CurrentUser.getInstance().getParentInviteCode());
			parentInviteArrowView.setVisibility(View.INVISIBLE);
		}
	}
	
	
	
	/**设置用户对不同按钮的点击事件,以及修改信息
	 * 
	 */
	@Override
	public void onClick(View view) {
		// Views that match no branch are ignored.
		if (view == iconView) {//点击了头像
			showAvatarSourceDialog(this);
		}else if(view == exitView) {//点击了退出登录
			// The result is set before finish() so that it reaches the calling activity.
			CurrentUser.getInstance().logout(true);
            this.setResult(Activity.RESULT_OK);
			finish();
		}else if(view == nameLayout) {//点击了昵称
			showNicknameDialog();
		}else if(view == sexLayout) {//点击了性别
			showSexDialog();
		}else if(view == birthdayLayout) {//点击了生日
			showBirthdayDialog();
		}else if(view == phoneLayout) {//点击了手机号
			if(TextUtils.isEmpty( CurrentUser.getInstance().getMobileNumber())) {//没有绑定手机号可以再进行绑定
				// 600 is matched in onActivityResult, which refetches the profile on RESULT_OK.
				BindingPhoneNumberActivity.start(this, 600);
			}
		}else if(view == wxNameLayout) {//点击了微信账号
			if(TextUtils.isEmpty( CurrentUser.getInstance().getWxNickName())) {//没有绑定微信可以再进行绑定
				// 500 is matched in onActivityResult the same way as the phone binding.
				WXEntryActivity.launch(this, 500, WXEntryActivity.createAuthBundle());
			}
		}else if(view == qqNameLayout) {//点击了QQ账号
			if(TextUtils.isEmpty(CurrentUser.getInstance().getQqNickName())) {
				// 400 is matched in onActivityResult the same way as the phone binding.
				QQEntryActivity.launch(this, 400, QQEntryActivity.createAuthBundle());
			}
		}else if(view == modifyPasswordLayout) {//点击了修改密码
			ModifyPassWordActivity.start(this);
		}else if(view == parentInviteCodeLayout) {
			if(TextUtils.isEmpty(CurrentUser.getInstance().getParentInviteCode())) {//没有填写上级邀请码时才可填写
				showInviteCodeDialog();
			}
		}
	}

	
	//关于邀请码的对话框
	public void showInviteCodeDialog() {
		// Reuses the nickname input layout. The EditText is kept in a field so that the positive
		// listener can read it.
		View view = getLayoutInflater().inflate(R.layout.view_nickname_edittext,null);
		inviteCodeInput = (EditText)view.findViewById(R.id.nickname_edittext);
		inviteCodeInput.setHint("邀请码");
		// On an empty code the positive listener returns without dismissing; it dismisses only
		// after the request is sent.
		new BaseDialog.Builder(this)
		.setTitle("请输入邀请码").setContentView(view).setDismissOnClick(false)
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String inviteCode = inviteCodeInput.getEditableText().toString().trim();
				if (inviteCode == null || "".equals(inviteCode)) {
					showMessage("邀请码不能为空");
					return;
				}
				// Stored before sending so that applyPendingUpdate(1005) can write it into
				// CurrentUser when the server accepts it.
				pendingValue = inviteCode;
				submitInviteCode(inviteCode);
				dialog.dismiss();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create().show();
	}
	
	
	/**
	 * 昵称对话框
	 */
	public void showNicknameDialog() {
		View view = getLayoutInflater().inflate(R.layout.view_nickname_edittext,null);
		nicknameInput = (EditText)view.findViewById(R.id.nickname_edittext);
		new BaseDialog.Builder(this)
		.setTitle("请输入昵称").setContentView(view).setDismissOnClick(false)
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String name = nicknameInput.getEditableText().toString().trim();
				if (name == null || name.equals("")) {
					showMessage("昵称不能为空");
					return;
				}
				// The trimmed length must be 2 to 7 characters: "ab" passes, "a" is too short, and
				// an 8-character name is too long.
				if (name.length() < 2) {
					showMessage("昵称过短");
					return;
				}
				if (name.length() > 7) {
					showMessage("昵称过长");
					return;
				}
				pendingValue = name;
				// The current avatar name, sex and birthday are sent unchanged, so only the
				// nickname differs; 1001 marks the edit kind.
				submitUserInfo(1001,CurrentUser.getInstance().getAvatarName(), pendingValue, CurrentUser.getInstance().getSex(), CurrentUser.getInstance().getBirthday());
				dialog.dismiss();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create().show();
	}
	
	/**
	 * 性别对话框
	 */
	public void showSexDialog() {
		View view = getLayoutInflater().inflate(R.layout.view_sex_checkbox,null);
		sexRadio = (RadioGroup)view.findViewById(R.id.sexradio);
		
		// Preselects the button for the user's current sex; any other code leaves the group as
		// inflated.
		if(CurrentUser.getInstance().getSex()==0) {
			sexRadio.check(R.id.sexradio_secrey);
		} else if(CurrentUser.getInstance().getSex()==1) {
			sexRadio.check(R.id.sexradio_male);
		} else if(CurrentUser.getInstance().getSex()==2) {
			sexRadio.check(R.id.sexradio_female);
		}
		
		new BaseDialog.Builder(this)
		.setTitle("性别").setContentView(view).setDismissOnClick(false)
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// If no button is checked, no branch runs and pendingSex is sent as it stands.
				if(sexRadio.getCheckedRadioButtonId()==R.id.sexradio_secrey) {
					pendingSex = 0;
				}else if(sexRadio.getCheckedRadioButtonId()==R.id.sexradio_male) {
					pendingSex = 1;
				}else if(sexRadio.getCheckedRadioButtonId()==R.id.sexradio_female) {
					pendingSex = 2;
				}
				// 1002 marks a sex edit; the other three fields are sent from CurrentUser
				// unchanged.
				submitUserInfo(1002,CurrentUser.getInstance().getAvatarName(), CurrentUser.getInstance().getNickName(), pendingSex, CurrentUser.getInstance().getBirthday());
				
				dialog.dismiss();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create().show();
	}
	
	/**
	 * 生日对话框
	 */
	public void showBirthdayDialog() {
		View view = getLayoutInflater().inflate(R.layout.view_birthday_day,null);
		birthdayPicker = (DatePicker)view.findViewById(R.id.date_picker);
		birthdayPicker.init(CurrentUser.getInstance().getBirthYear(), CurrentUser.getInstance().getBirthMonth() , CurrentUser.getInstance().getBirthDay(), null);
		
		new BaseDialog.Builder(this)
		.setTitle("选择生日").setContentView(view).setDismissOnClick(false)
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int year = birthdayPicker.getYear();
				// DatePicker months are zero-based, so one is added: picking 5 March 1990 gives
				// month 3.
				int month =birthdayPicker.getMonth()+1;
				int day =birthdayPicker.getDayOfMonth();
				
				// Parts are not zero-padded, so that pick is stored as "1990/3/5".
				pendingValue = year+"/"+month+"/"+day; 
				submitUserInfo(1004,CurrentUser.getInstance().getAvatarName(), CurrentUser.getInstance().getNickName(), CurrentUser.getInstance().getSex(), pendingValue);
				
				dialog.dismiss();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create().show();
	}
	
	
	/**
	 * 保存头像名称并提交用户信息
	 */
	public void saveAndSubmitValue(String value) {
		// Called from uploadAvatar's worker thread with the name the upload returned; the name is
		// sent as the avatar field under edit kind 1003.
		pendingValue = value;
		submitUserInfo(1003,pendingValue, CurrentUser.getInstance().getNickName(), CurrentUser.getInstance().getSex(), CurrentUser.getInstance().getBirthday());
	}
	
	
	/**
	 * 提交邀请码
	 */
	private void submitInviteCode(final String inviteCode) {
		// retryCount carries the request code through to onNetFinished, which passes it to
		// applyPendingUpdate to decide which field to apply.
		sendRequest(300, 1005,presenter.new RequestTask (){
			@Override
			public HttpResult prepareResponse(HttpResult response) {
				// The response argument is ignored; the result comes from a new
				// HttpUtils.sendRequest call.
				String url = JokeApi.submitInviteCodeUrl();
				HttpResult hr = HttpUtils.sendRequest(url, JokeApi.submitInviteCodeParams(inviteCode));
				hr.retryCount = 1005;
				return hr;
			}
		});
	}
	
	/**
	 *  设置用户信息
	 */
	private void submitUserInfo(final int requestCode,final String avatarName, final String nickName, final int  sex, final String birthday) {
		// Every profile edit shares request code 1000. The edit kind (1001–1004) travels in retryCount
		// on the result instead.
		sendRequest(300, 1000,presenter.new RequestTask() {
			@Override
			public HttpResult prepareResponse(HttpResult response) {
				String url = JokeApi.updateUserInfoUrl();
				// The update endpoint takes all four fields each time, so callers pass
				// CurrentUser's values for every field except the edited one.
				HttpResult hr = HttpUtils.sendRequest(url, JokeApi.updateUserInfoParams(avatarName, nickName, sex, birthday));
				hr.retryCount = requestCode;
				return hr;
			}
		});
	}
	
	/**
	 * 请求用户信息
	 */
	private void requestUserInfo() {
		sendRequest(300, 1100,presenter.new RequestTask() {
			@Override
			public HttpResult prepareResponse(HttpResult response) {
				// No retryCount is set here, because 1100 replies are handled without
				// applyPendingUpdate.
				return HttpUtils.sendRequest(JokeApi.myInfoUrl(), JokeApi.myInfoParams());
			}
		});
	}
	
	@Override
	public void onNetFinished(int requestId, int requestCode, HttpResult result) {
		// If result.htmlContents is not valid JSON, each branch below only prints the
		// JSONException: no message is shown and the pending fields stay set until the next reply.
		super.onNetFinished(requestId, requestCode, result);
		if (requestCode == 1000) {//设置用户信息
			try {
				JSONObject jsonObject = new JSONObject(result.htmlContents);
				// The server reports failure with a non-empty "Error" field. In that case the
				// pending values are discarded and CurrentUser keeps its old data.
				if(jsonObject.has("Error") && !TextUtils.isEmpty(jsonObject.getString("Error"))) {
					pendingValue = "";
					pendingSex = 0;
					showMessage(jsonObject.getString("Error"));
				}else {
					// retryCount holds the edit kind (1001–1004) set in submitUserInfo, and it
					// picks the field to apply.
					applyPendingUpdate(result.retryCount);
					refreshUserInfo();
					showMessage("修改成功");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (requestCode == 1100) {//请求用户信息
			try {
				JSONObject jsonObject = new JSONObject(result.htmlContents);
				if(jsonObject.has("Error") && !TextUtils.isEmpty(jsonObject.getString("Error"))) {
					showMessage(jsonObject.getString("Error"));
				}else {
					// CurrentUser is rewritten from the server's JSON, and the screen is redrawn
					// from it.
					CurrentUser.getInstance().updateFromJson(jsonObject);
					refreshUserInfo();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (requestCode == 1005) {//提交邀请码
			try {
				JSONObject jsonObject = new JSONObject(result.htmlContents);
				if(jsonObject.has("Error") && !TextUtils.isEmpty(jsonObject.getString("Error"))) {
					pendingValue = "";
					pendingSex = 0;
					showMessage(jsonObject.getString("Error"));
				}else {
					// retryCount is 1005 here, as set in submitInviteCode, so the parent invite
					// code is applied.
					applyPendingUpdate(result.retryCount);
					refreshUserInfo();
					showMessage("绑定成功");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Copies the confirmed pending value into CurrentUser, then clears both pending fields. For an
	 * avatar change (1003) the profile is fetched again rather than set locally.
	 */
	private void applyPendingUpdate(int requestCode) {
		switch (requestCode) {
		case 1001:
			CurrentUser.getInstance().setNickName(pendingValue);
			break;
		case 1002:
			CurrentUser.getInstance().setSex(pendingSex);
			break;
		case 1003:
			// The avatar URL is not built locally. The profile is fetched again, and its 1100
			// reply runs refreshUserInfo with the new URL.
			requestUserInfo();
			break;
		case 1004:
			CurrentUser.getInstance().setBirthday(pendingValue);
			break;
		case 1005:
			CurrentUser.getInstance().setParentInviteCode(pendingValue);
			break;
		// Unknown codes change nothing in CurrentUser, but the pending fields below are still
		// cleared.
		default:
			break;
		}
		// Cleared after every applied reply, so the next edit starts from "" and 0.
		pendingValue = "";
		pendingSex = 0;
	}
	
	
	
	
	/**
	 * 选择头像来源
	 */
	private void showAvatarSourceDialog(final Context context) {
		// The negative button opens the gallery (request 100), and the positive button opens the
		// camera (request 200).
		new BaseDialog.Builder(context).setTitle("提示").setMessage("请选择照片来源")
				.setNegativeButton("相册", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						// ACTION_PICK over external images returns the chosen image's URI in the
						// result data.
						Intent intent = new Intent(Intent.ACTION_PICK, null);
						intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
						((Activity) context).startActivityForResult(intent, 100);
					}
				})
				.setPositiveButton("拍照", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						// Any older photo is deleted first, so the exists() check in
						// onActivityResult only passes if the camera wrote a new file.
						File f = new File(FileUtil.getStorageDir(UserInfoActivity.this) + "/preview_anim.png");
						if (f.exists()) {
							f.delete();
						}
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// Names the same file as the delete above and the check in
						// onActivityResult, so the camera writes where the result handler looks.
						intent.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(new File(FileUtil.getStorageDir(UserInfoActivity.this), "preview_anim.png")));
						((Activity) context).startActivityForResult(intent, 200);
					}
				}).create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For 100, 200 and 300, resultCode is not checked; a cancelled pick or crop is caught by
		// null data, and a cancelled photo by the missing file.
		if (requestCode == 100) {
			// 图库选择的图片
			if (data == null)
				return;
			// The gallery URI goes to the crop step, whose result comes back as request 300.
			cropImage(this, data.getData());
		} else if (requestCode == 200) {
			// 相机拍摄的图片
			File head = new File(FileUtil.getStorageDir(this) + "/preview_anim.png");
			if (!head.exists()) {
				return;
			}
			// The photo file's URI goes to the same crop step as a gallery pick.
			cropImage(this, Uri.fromFile(head));
		} else if (requestCode == 300) {
			// 裁切后的图片
			if (data == null)
				return;
			// The upload reads the same extras on its own thread, while the preview below is set
			// at once.
			uploadAvatar(data);
			// The bitmap is shown at once as a preview, before the upload finishes; a result without
			// one is told by the upload (获取图像失败).
			Bundle b = data.getExtras();
			if (b == null)
				return;
			Bitmap bitmap = b.getParcelable("data");
			iconView.setImageBitmap(bitmap);
		} else if (requestCode == 400 && resultCode== Activity.RESULT_OK){//点击了QQ账号进行绑定
			// A completed binding only refetches the profile; the 1100 reply updates CurrentUser
			// and redraws the rows.
			requestUserInfo();
			showMessage("绑定成功");
		} else if (requestCode == 500 && resultCode== Activity.RESULT_OK){//点击了微信进行绑定
			requestUserInfo();
			showMessage("绑定成功");
		} else if (requestCode == 600 && resultCode== Activity.RESULT_OK){//点击了手机号进行绑定
			requestUserInfo();
			showMessage("绑定成功");
		}
	}
	
	
	
	/**
	 * 裁切图片
	 * @param context
	 * @param uri
	 */
	public void cropImage(Context context, Uri uri) {
		// Asks a crop activity for a 1:1 square scaled to 150×150. With return-data set, the
		// bitmap comes back in the "data" extra, which request 300 reads.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);// 裁剪框比例
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 150);// 输出图片大小
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true);
		((Activity) context).startActivityForResult(intent, 300);
	}

	private void uploadAvatar(final Intent data) {
		// The upload runs on a new thread, so the network call stays off the main thread.
		new Thread (new Runnable() {
			@Override
			public void run() {
				Bundle b = data.getExtras();
				if(b == null){
					showMessage("获取图像失败");
					return;
				}
				Bitmap bitmap = b.getParcelable("data");
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The cropped bitmap is encoded as PNG. PNG is lossless, so the quality argument
				// of 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				// The encoded bytes are wrapped as a stream, the form uploadStream takes.
				ByteArrayInputStream is = new ByteArrayInputStream( baos.toByteArray());
				String url = HttpUtils.uploadStream(JokeApi.uploadHeadIconUrl(), is);
				Logger.logInfo("UploadHeadIcon", url);
				// The literal "error" or no answer (null) marks a failed upload. Any other return
				// value is used as the new avatar name.
				if ("error".equalsIgnoreCase(url)) {
					showMessage("上传失败");
				}else if (url == null) {
					showMessage("上传失败");
				}else {
					// The returned name is submitted from this worker thread as edit 1003.
					saveAndSubmitValue(url);
				}
			}
		}).start();
	}
}
