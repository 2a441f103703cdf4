/*
 * Connects Unity to in-app billing through IabHelper and reports each outcome to a Unity callback
 * as a configurable result key. init creates the singleton. Unity then sets the sender and keys
 * and calls startSetup; a successful setup reports SUPPORT_OK and then queries the inventory.
 * purchase launches a plain purchase flow, while consume buys an item and consumes it straight
 * away; the purchase, consume and inventory listeners report the results. _owned_purchase_datas
 * caches Purchase objects by SKU: the inventory query and successful purchases fill it, and
 * consumes remove entries. async_skuID remembers the SKU of the operation in flight, for callbacks
 * that arrive with a null purchase.
 */
package com.telnelin.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.telnelin.billing.util.IabHelper;
import com.telnelin.billing.util.IabResult;
import com.telnelin.billing.util.Inventory;
import com.telnelin.billing.util.Purchase;
import com.telnelin.utils.UnityHelper;

import java.util.HashMap;

public class BillingUnityInterface
{
	private static String TAG = "Unity";


	/**
	 * Default keys. setupResponse replaces all twelve of them.
	 */
	private String RESULT_SUPPORT_NOT = "SUPPORT_NOT";
	private String RESULT_SUPPORT_OK = "SUPPORT_OK";
	private String RESULT_FAILED_INVENTORY = "FAILED_INVENTORY";
	private String RESULT_SUCCESS_INVENTORY = "SUCCESS_INVENTORY";
	private String RESULT_END_INVENTORY = "END_INVENTORY";
	private String RESULT_PURCHASE_FAILED = "PURCHASE_FAILED";
	private String RESULT_PURCHASE_SUCCESS = "PURCHASE_SUCCESS";
	private String RESULT_PURCHASE_USER_CANCELED = "RESULT_PURCHASE_USER_CANCELED";
	private String RESULT_PURCHASE_ALREADY_OWNED = "RESULT_PURCHASE_ALREADY_OWNED";
	private String RESULT_CONSUME_SUCCESS = "CONSUME_SUCCESS";
	private String RESULT_CONSUME_FAILED = "CONSUME_FAILED";
	private String ASYNC_OPERATION_FAILED = "ASYNC_OPERATION_FAILED";

	private UnityHelper _unity;
	/**
	 * Set by purchase or consume, and read when the purchase result arrives.
	 */
	private boolean _is_consume;
	/**
	 * Set by _Consume. It decides whether a finished consume starts a new purchase of the same
	 * SKU.
	 */
	private boolean _is_consume_after_purchase;

	Context context;
	Activity act;
	// The helper object
	IabHelper mHelper;

	//非同期動作のために保存するskuID
	private String async_skuID = "";

	//デバッグ状態
	boolean isDebug = false;
	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	//アイテムの所持情報を保存して焼くためのデータ
	private HashMap<String,Purchase> _owned_purchase_datas = new HashMap<String,Purchase>();

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener(){
		// On success the cache is rebuilt: it is cleared, then each owned purchase is stored and
		// reported as SUCCESS_INVENTORY with its SKU, and END_INVENTORY with an empty argument
		// closes the list. On failure the cache is left untouched and FAILED_INVENTORY is sent
		// without a SKU.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory){
			DebugLog( "アイテム照会終了");
			
			if (!result.isFailure())
			{
				DebugLog( "アイテム照会成功");

				_owned_purchase_datas.clear();

				for(Purchase item : inventory.getAllPurchases())
				{
					String skuID_inInventory = item.getSku();
					_unity.CallUnity(RESULT_SUCCESS_INVENTORY, skuID_inInventory);

					_owned_purchase_datas.put(skuID_inInventory, item);
				}

				_unity.CallUnity(RESULT_END_INVENTORY, "");
				return;
			}
			DebugLogWarn( "アイテム照会失敗 " + result);
			_unity.CallUnity(RESULT_FAILED_INVENTORY);
		}
	};


	//アイテム購入終了
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			DebugLog( "購入完了: " + result + ", purchase: " + purchase);
			// The purchase can be null, so the SKU recorded by _purchase is used for reporting in
			// that case.
			String skuID = async_skuID;
			if(purchase != null)
				skuID = purchase.getSku();
			
			if (result.isFailure())
			{
				DebugLogWarn( "購入エラー: " + result);

				if(result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED)//購入キャンセル
				{
					_unity.CallUnity(RESULT_PURCHASE_USER_CANCELED, skuID);
				}
				else if(result.getResponse() == 7)//所持済み
				{
					mHelper.handleActivityResult(0, 0, null);
					DebugLog("↑ already owned 返ってきて、asyncが返らないのでこちらから解除する。");

					// In consume mode, the owned copy is taken from the cache and consumed with
					// the after-purchase flag set. A SKU that is not in the cache makes _Consume
					// report CONSUME_FAILED.
					if(_is_consume)
					{
						DebugLog("所持済みが残っていたの消費する[" + skuID + "]");
						// 既に購入済みの場合はアイテムを消費するようにしている場合は即消費して結果を返す。
						_Consume(_get_owned_purchase(skuID), true);
					}
					else
					{
						// 既に購入済みであった場合
						_unity.CallUnity(RESULT_PURCHASE_ALREADY_OWNED, skuID);
					}
				}
				else
				{
					_unity.CallUnity(RESULT_PURCHASE_FAILED, skuID);
				}

				return;
			}

			DebugLog( "購入成功");
			// An entry already cached for this SKU is kept, not replaced.
			if (!_owned_purchase_datas.containsKey(skuID))
			{
				_owned_purchase_datas.put(skuID, purchase);
			}
			
			// In consume mode no result is sent from here; Unity hears CONSUME_SUCCESS or
			// CONSUME_FAILED from the consume listener instead.
			if(_is_consume)
			{
				_Consume( purchase, false);
			}
			else
			{
				_unity.CallUnity(RESULT_PURCHASE_SUCCESS, skuID);
			}
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener(){
		public void onConsumeFinished(Purchase purchase, IabResult result){
			DebugLog( "消費終了. Purchase: " + purchase + ", result: " + result);
			String skuID = async_skuID; 
			if(purchase != null)
				skuID = purchase.getSku();

			// A successful consume removes the SKU from the cache. After a leftover copy is
			// consumed, consume(skuID) buys the item again. Example: consume(X) finds X already
			// owned, consumes the old copy, buys X, consumes the new copy, and only then sends
			// CONSUME_SUCCESS for X.
			if (result.isSuccess()){
				if(_owned_purchase_datas.containsKey(skuID))
				{
					_owned_purchase_datas.remove(skuID);
				}
				
				if(_is_consume_after_purchase)
				{
					consume(skuID);
				}
				else
				{
					_unity.CallUnity(RESULT_CONSUME_SUCCESS, skuID);
				}
			}
			else{
				_unity.CallUnity(RESULT_CONSUME_FAILED, skuID);
			}
		}
	};
	




	static public BillingUnityInterface currentInstance;

	public BillingUnityInterface(Context context, Activity act, Handler handler)
	{
		this.context = context;
		this.act = act;
		_handler = handler;
		_unity = new UnityHelper(handler, TAG);
	}
	
	public static void init(Context context, Activity act, Handler handler)
	{
		// Replaces any earlier singleton. The constructor only stores references; no billing
		// connection exists until startSetup runs.
		currentInstance = new BillingUnityInterface(context, act, handler);
	}

	//変動するレスポンス用変数の設定
	public void setupResponse(	String RESULT_SUPPORT_NOT,
							String RESULT_SUPPORT_OK,
							String RESULT_FAILED_INVENTORY,
							String RESULT_SUCCESS_INVENTORY,
							String RESULT_END_INVENTORY,
							String RESULT_PURCHASE_FAILED,
							String RESULT_PURCHASE_SUCCESS,
							String RESULT_PURCHASE_USER_CANCELED,
							String RESULT_PURCHASE_ALREADY_OWNED,
							String RESULT_CONSUME_SUCCESS,
							String RESULT_CONSUME_FAILED,
							String ASYNC_OPERATION_FAILED)
	{
		// The parameters are matched by position, so passing them out of order changes which key
		// Unity receives for each outcome.
		this.RESULT_SUPPORT_NOT = RESULT_SUPPORT_NOT;
		this.RESULT_SUPPORT_OK = RESULT_SUPPORT_OK;
		this.RESULT_FAILED_INVENTORY = RESULT_FAILED_INVENTORY;
		this.RESULT_SUCCESS_INVENTORY = RESULT_SUCCESS_INVENTORY;
		this.RESULT_END_INVENTORY = RESULT_END_INVENTORY;
		this.RESULT_PURCHASE_FAILED = RESULT_PURCHASE_FAILED;
		this.RESULT_PURCHASE_SUCCESS = RESULT_PURCHASE_SUCCESS;
		this.RESULT_PURCHASE_USER_CANCELED = RESULT_PURCHASE_USER_CANCELED;
		this.RESULT_PURCHASE_ALREADY_OWNED = RESULT_PURCHASE_ALREADY_OWNED;
		this.RESULT_CONSUME_SUCCESS = RESULT_CONSUME_SUCCESS;
		this.RESULT_CONSUME_FAILED = RESULT_CONSUME_FAILED;
		this.ASYNC_OPERATION_FAILED = ASYNC_OPERATION_FAILED;
	}
	
	//defines Unity Sender Name
	public void setSenderUnityName(String sender_name, String call_back, boolean is_debug, String debug_tag)
	{
		_unity.setSenderName(sender_name, call_back);
		// Call this before startSetup, which reads isDebug and TAG when it creates the helper. TAG
		// is static, so the new value affects every instance, but the value already passed to the
		// UnityHelper constructor does not change.
		isDebug = is_debug;
		TAG = debug_tag;
	}
	
	//セットアップ
	public void startSetup(String public_key)
	{
		String base64EncodedPublicKey = public_key;

		// Calling startSetup again disposes the old helper and empties the cache before the new
		// helper is built.
		if(mHelper != null)
		{
			dispose();
		}

		// Create the helper, passing it our context and the public key to verify signatures with
		mHelper = new IabHelper(context, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(isDebug, TAG);

		// The key must have at least 10 characters. A shorter key makes substring throw here,
		// outside the try block below.
		DebugLog("startSetup("+public_key.substring(0, 10)+"..., "+isDebug+", "+TAG+")");

		DebugLog( "セットアップ開始");

		//GoogleのBase64からConnectionのセットアップ。
		//セットアップ終了時のコールバックで実際の調査処理を開始する

		try
		{
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener(){
	
	
				public void onIabSetupFinished(IabResult result)
				{
					DebugLog( "セットアップ完了レスポンス");
	
					if (!result.isSuccess())
					{
						DebugLogWarn( "支払いセットアップに失敗 " + result);
						//モデルに非同期処理の失敗を伝える
						_unity.CallUnity(RESULT_SUPPORT_NOT);
	
						return;
					}
					else
					{
						_unity.CallUnity(RESULT_SUPPORT_OK);
					}
	
					DebugLog( "セットアップ成功 ");
					
					// The inventory query starts only after SUPPORT_OK has been sent, so the
					// inventory keys always arrive after it.
					inventoryAsync();
	
				}
			});
		}
		catch (Exception e)
		{
			// Only exceptions thrown while starting setup are caught here; failures that happen
			// asynchronously arrive through the listener.
			DebugLog("セットアップ発行時エラー"+e.toString());
			_unity.CallUnity(ASYNC_OPERATION_FAILED, "");
		}
	}
	
	//Dispose
	public void dispose()
	{
		try
		{
			// 終了のタイミングでmHelperを解放してください。
			if(mHelper != null)
			{
				mHelper.dispose();
			}
		}
		catch (Exception e)
		{
			DebugLog("Dispose 発行時エラー"+e.toString());
			_unity.CallUnity(ASYNC_OPERATION_FAILED, "");
		}

		// Cleared even when dispose throws. Afterwards handleActivityResult returns false, and
		// purchase calls report ASYNC_OPERATION_FAILED until startSetup runs again.
		mHelper = null;
		_owned_purchase_datas.clear();
	}

	void inventoryAsync()
	{
		try
		{
			// 所持しているアイテムを照会
			mHelper.queryInventoryAsync(false, mGotInventoryListener);
		}
		catch (Exception e)
		{
			DebugLog("インベントリ問い合わせ発行時エラー"+e.toString());
			_unity.CallUnity(ASYNC_OPERATION_FAILED, "");
		}

	}
	//SKUを指定して購入を開始
	public void purchase(String sku_id)
	{
		DebugLog( "purchase("+sku_id+")");
		_is_consume = false;
		_purchase(sku_id);
	}
	//SKUを指定して購入、そして即消費を開始
	public void consume(String sku_id)
	{
		DebugLog( "consume("+sku_id+")");
		_is_consume = true;
		_purchase(sku_id);
	}
	
	private void _purchase(String sku_id)
	{
		// The previous SKU is put back if the launch throws, so a failed launch does not overwrite
		// the SKU of an earlier operation.
		String tmpID = async_skuID;
		try
		{
			async_skuID = sku_id;
			mHelper.launchPurchaseFlow(act, sku_id, RC_REQUEST, mPurchaseFinishedListener);
		}
		catch (Exception e)
		{
			DebugLog("購入発行時エラー"+e.toString());
			async_skuID = tmpID;
			_unity.CallUnity(ASYNC_OPERATION_FAILED, "");
		}
	}

	//指定した購入済みのアイテムを消費します。
	//消費処理はHandler経由で実行します。
	private Handler _handler;
	/**
	 * The after-purchase flag is set right away, before the posted consume runs. A null purchase
	 * is reported at once as CONSUME_FAILED with an empty SKU; otherwise consumeAsync runs on the
	 * handler's thread.
	 */
	public void _Consume(final Purchase purchase, boolean is_after_purchase)
	{
		_is_consume_after_purchase = is_after_purchase;
		
		if(purchase == null)
		{
			DebugLog( "_Consume(null)");

			_unity.CallUnity(RESULT_CONSUME_FAILED, "");
			return;
		}
		
		DebugLog( "_Consume("+purchase.getSku()+")");
		_handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				String tmpID = async_skuID; 
				try
				{
					async_skuID = purchase.getSku();
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				}
				catch (Exception e)
				{
					DebugLog("消費発行時エラー"+e.toString());
					async_skuID = tmpID;
					_unity.CallUnity(ASYNC_OPERATION_FAILED, "");
				}
			}
		});
		
	}

	public Purchase _get_owned_purchase(String sku_id)
	{
		// Returns null for a SKU that neither the inventory query nor a purchase has stored, and
		// _Consume turns that into CONSUME_FAILED.
		if (!_owned_purchase_datas.containsKey(sku_id))
			return null;
		
		return _owned_purchase_datas.get(sku_id);
	}

	public Boolean handleActivityResult( int requestCode, int resultCode, Intent data)
	{
		// Returns false before startSetup or after dispose, so MainActivity passes the result on
		// to the game services.
		return ((mHelper != null) ? mHelper.handleActivityResult(requestCode, resultCode, data) : false);
	}


	// デバッグ用ログ関数
	public void DebugLog(String msg)
	{
		// Logs nothing unless setSenderUnityName turned debugging on, and always logs under the
		// current static TAG.
		if (!isDebug) return;
		Log.d(TAG,msg);
	}

	private void DebugLogWarn(String msg)
	{
		if (!isDebug) return;
		Log.w(TAG,msg);
	}

	private void DebugLogError(String msg)
	{
		if (!isDebug) return;
		Log.e(TAG,msg);
	}
}
