package com.taltevik.lv;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decodes a server message and applies what it decodes to the provider of the given authority.
 */
public abstract class CSPHandler {

	private final String mAuthority;

	public CSPHandler(String authority) {
		mAuthority = authority;
	}

	/**
	 * Decodes the stream. A handler may write through the resolver itself and return null, or
	 * return a batch for decodeAndApply to apply.
	 */
	public abstract ArrayList<ContentProviderOperation> decode(InputStream is, ContentResolver cr)
			throws IOException;

	public final void decodeAndApply(InputStream is, ContentResolver resolver) throws HandlerException {
		try {
			final ArrayList<ContentProviderOperation> batch = decode(is, resolver);
			if (batch != null) {
				resolver.applyBatch(mAuthority, batch);
			}
		} catch (IOException e) {
			throw new HandlerException("Problem decoding the message", e);
		} catch (RemoteException e) {
			throw new HandlerException("Problem applying the batch", e);
		} catch (OperationApplicationException e) {
			throw new HandlerException("Problem applying the batch", e);
		}
	}

	public static class HandlerException extends IOException {
		private int mStatusCode;

		public HandlerException(String message) {
			super(message);
		}

		public HandlerException(String message, Throwable cause) {
			super(message, cause);
		}

		public HandlerException setStatusCode(int statusCode) {
			mStatusCode = statusCode;
			return this;
		}

		public int getStatusCode() {
			return mStatusCode;
		}
	}
}
