/*
 * Places phone calls through the system call intent, either for a given number or for the first
 * number of a contact found by exact display name. callNumber records the last dialed number so
 * that callPendingNumber can redial it later.
 */
package com.dalteza.yling.assistant;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

public class PhoneCallManager {
	
	private Context context;
	
	private String pendingNumber;
	/**
	 * callPendingNumber prefers this over pendingNumber, and both are cleared before each name
	 * lookup.
	 */
	private String dialedNumber;
	
	public PhoneCallManager(Context context) {
		this.context = context;
	}
	
	/**
	 * Returns null when a call was started, and a user-facing message when no number is stored.
	 */
	public String callPendingNumber(){
		String errorMsg = null;
		if (dialedNumber != null) {
			callNumber(dialedNumber);
		} else if (pendingNumber != null) {
			callNumber(pendingNumber);
		} else {
			errorMsg = "请先拨打正确的联系人或电话号码";
		}
		return errorMsg;
	}
	
	/**
	 * 根据电话号码拨打电话
	 * @param number
	 */
	public void callNumber(String number){
		Log.i("PhoneCallManager", "phoneCallByNumber: "+number);
		
		dialedNumber = number;
		pendingNumber = null;
		
		Intent intent = new Intent();
		// The flag is needed because the context may not be an activity; ACTION_CALL also requires
		// the CALL_PHONE permission.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction("android.intent.action.CALL");
		intent.setData(Uri.parse("tel:"+number));
		
		this.context.startActivity(intent);
	}
	
	/**
	 * 根据联系人姓名拨打电话
	 * @param contactName
	 */
	public String callContactByName(String contactName) {
		String errorMsg = null;
		// Both fields are cleared first, so a failed lookup leaves nothing to redial.
		pendingNumber = null;
		dialedNumber = null;
		// 通过内容解析器（ContentResolver）来获取内容提供者（ContentProvider）中的数据
		ContentResolver resolver = this.context.getContentResolver();
        // 获取联系人 id号
		Cursor idCursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID},
                ContactsContract.Contacts.DISPLAY_NAME + "=?",
                new String[]{contactName}, null);
		// The name must match DISPLAY_NAME exactly; when several contacts match, only the first
		// row is used below.
		if (idCursor == null || idCursor.getCount() < 1) {
			errorMsg = "没有找到联系人："+contactName+" 。";
			if (idCursor != null) {
				idCursor.close();
			}
		} else {
			// 联系人 id到 data表里面去找对应的 电话号码
			idCursor.moveToFirst();
            // 获取联系人id
            String contact_id = idCursor.getString(idCursor.getColumnIndex(ContactsContract.Contacts._ID));
            Cursor phonesCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                    new String[]{contact_id}, null);
            // A contact without any phone number starts no call and still returns null, so callers
            // cannot tell this case from success.
            if (phonesCursor != null && phonesCursor.getCount() >= 1) {
                phonesCursor.moveToFirst();
                dialedNumber = phonesCursor.getString(phonesCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                callNumber(dialedNumber);
            }
            // 最后关闭 cursor
            if (phonesCursor != null) {
                phonesCursor.close();
            }
            idCursor.close();
		}
		return errorMsg;
	}
}
