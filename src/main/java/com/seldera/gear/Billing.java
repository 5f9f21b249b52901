/*
 * Holds one billing provider, chosen by number and built by reflection, and forwards store events
 * to native code. Create picks the class name suffix from CLASS_NAMES, stores the new object as
 * the shared instance that Instance returns, and throws if an instance already exists. Subclasses
 * implement the product queries and Release, and call the On* methods, each of which defers its
 * native call with GameLoop.RunOnNextTick. The restored field counts OnPurchased calls and is
 * passed to native code by OnRestoreCompleted.
 */
package com.seldera.gear;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

public abstract class Billing {
	private static Billing instance;
	private boolean restoreStarted = false;
	private boolean purchaseStarted = false;
	/**
	 * Incremented on every OnPurchased call; being public, it can be read or set from outside.
	 */
	public int restored = 0;
	
	public Object GetInAppBillingService() { return null; }
	public void onActivityResult(int requestCode, int resultCode, Intent data) {}
	public void onCreate(Bundle savedInstanceState) {}
	public void onDestroy() {}
	public void onResume() {}
	public void onPause() {}

	public static Billing Instance() {
		return instance;
	}
	
	// Class name suffixes, indexed by provider
	private static final String[] CLASS_NAMES = {
		"Android",
		"Amazon"
	};

	public static final int GOOGLE = 0;
	public static final int AMAZON = 1;
	
	/**
	 * Reflection failures are logged and leave instance null, so null is returned, and an object
	 * that is not a Billing also yields null; because the guard checks only instance, a later
	 * Create may then try again. A which outside 0 or 1 throws ArrayIndexOutOfBoundsException,
	 * which is not caught here.
	 */
	public static Billing Create(int which) {
		if (instance != null)
			throw new RuntimeException("Already created!");

		Object obj;
		
		try {
			// For example, AMAZON loads com.seldera.gear.BillingAmazon. That class needs a
			// public no-argument constructor.
			obj = Class.forName("com.seldera.gear.Billing" + CLASS_NAMES[which]).getConstructor().newInstance();
			if (obj instanceof Billing)
				instance = (Billing)obj;
			
		} catch (ClassNotFoundException e) {
			Log.w("Gear", e.getMessage());
			
		} catch (NoSuchMethodException e) {
			Log.w("Gear", e.getMessage());

		} catch (InstantiationException e) {
			Log.w("Gear", e.getMessage());

		} catch (IllegalAccessException e) {
			Log.w("Gear", e.getMessage());

		} catch (IllegalArgumentException e) {
			Log.w("Gear", e.getMessage());

		} catch (InvocationTargetException e) {
			Log.w("Gear", e.getMessage());
		}
		
		return instance;
	}
	
	public interface Product {
		public String Sku();								// Product Id
		public String Price();
		public String Title();								// User-visible name
		public String Description();						// User-visible description
		public int Type();
		public boolean Purchase();
	}
	
	public interface PurchasedProduct {
		public Product Product();
		public String Id();									// Purchase id
		public void Finish();
	}

	private native void nativeOnReady();
	public void OnReady() {
		GameLoop.RunOnNextTick(new Runnable() {
			@Override
			public void run() {
				nativeOnReady();
			}
		});
	}

	private native void nativeOnProductsUpdated(Product[] products);
	public void OnProductsUpdated(final Product[] products) {
		GameLoop.RunOnNextTick(new Runnable() {
			@Override
			public void run() {
				nativeOnProductsUpdated(products);
			}
		});
	}

	private native void nativeOnPurchasedProductsUpdated(PurchasedProduct[] products);
	public void OnPurchasedProductsUpdated(final PurchasedProduct[] products) {
		GameLoop.RunOnNextTick(new Runnable() {
			@Override
			public void run() {
				nativeOnPurchasedProductsUpdated(products);
			}
		});
	}

	private native void nativeOnPurchased(PurchasedProduct product);
	public void OnPurchased(final PurchasedProduct product) {
		// Counted before posting, so a restore completion reported afterwards includes this
		// purchase.
		restored++;
		GameLoop.RunOnNextTick(new Runnable() {
			@Override
			public void run() {
				nativeOnPurchased(product);
			}
		});
	}

	private native void nativeOnRestoreCompleted(int count);
	public void OnRestoreCompleted() {
		// Copied now so the posted call reports the count at completion time: three earlier
		// OnPurchased calls give 3 even if another purchase arrives before the tick runs.
		final int finalRestored = restored;
		GameLoop.RunOnNextTick(new Runnable() {
			@Override
			public void run() {
				nativeOnRestoreCompleted(finalRestored);
			}
		});
	}

	public void OnError(final String error) {
		GameLoop.RunOnNextTick(new Runnable() {
			@Override
			public void run() {
				nativeOnError(error);
			}
		});
	}

	private native void nativeOnCanceled();
	public void OnCanceled() {
		GameLoop.RunOnNextTick(new Runnable() {
			@Override
			public void run() {
				nativeOnCanceled();
			}
		});
	}

	private native void nativeOnError(String error);
	
	public abstract void GetProducts(Map<String, Boolean> skus);
	public abstract void GetPurchasedProducts();
	public abstract void Release();
}
