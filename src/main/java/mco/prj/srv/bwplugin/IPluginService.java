/*
 * Lets a client call a service over Binder to register and unregister callbacks, read a version
 * number, fetch a bitmap or a string by int key, start a command with a string argument, and stop.
 * Stub decodes each transaction code and calls the matching abstract method. Proxy writes the same
 * fields in the same order, sends a blocking transaction, and reads back the exception status and
 * then any result. A callback crosses as a binder and is turned back into an IPluginCallback on
 * the receiving side.
 */
package mco.prj.srv.bwplugin;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IPluginService extends IInterface
{
public void registerCallback(IPluginCallback callback) throws RemoteException;
public void unregisterCallback(IPluginCallback callback) throws RemoteException;
public int ver() throws RemoteException;
public Bitmap getBmp(int id) throws RemoteException;
public String get(int what) throws RemoteException;
public void startCmd(int what, String arg1) throws RemoteException;
public void stop() throws RemoteException;
public abstract static class Stub extends Binder implements IPluginService
{
	private static final String DESCRIPTOR = "mco.prj.srv.bwplugin.IPluginService";
	/**
	 * Transaction codes are fixed offsets from FIRST_CALL_TRANSACTION that Stub and Proxy share,
	 * so renumbering or reordering them breaks calls between peers built with different values.
	 */
	static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION+0;
	static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION+1;
	static final int TRANSACTION_ver = IBinder.FIRST_CALL_TRANSACTION+2;
	static final int TRANSACTION_getBmp = IBinder.FIRST_CALL_TRANSACTION+3;
	static final int TRANSACTION_get = IBinder.FIRST_CALL_TRANSACTION+4;
	static final int TRANSACTION_startCmd = IBinder.FIRST_CALL_TRANSACTION+5;
	static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION+6;
	public Stub()
	{
		this.attachInterface(this,DESCRIPTOR);
	}
	public static IPluginService asInterface(IBinder obj)
	{
		if(obj==null) return null;
		IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
		if(iin!=null && (iin instanceof IPluginService)) return ((IPluginService)iin);
		return new Proxy(obj);
	}
	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
	throws RemoteException
	{
		switch(code)
		{
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_registerCallback:
				data.enforceInterface(DESCRIPTOR);
				// The received binder is rewrapped through asInterface, so a callback from another
				// process arrives as a Proxy and one from this process as the original object; a
				// null binder yields null.
				registerCallback(IPluginCallback.Stub.asInterface(data.readStrongBinder()));
				// The status must be written before any result, because every Proxy method calls
				// readException before it reads a return value.
				reply.writeNoException();
				return true;
			case TRANSACTION_unregisterCallback:
				data.enforceInterface(DESCRIPTOR);
				unregisterCallback(IPluginCallback.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			case TRANSACTION_ver:
				data.enforceInterface(DESCRIPTOR);
				int _ret=ver();
				reply.writeNoException();
				reply.writeInt(_ret);
				return true;
			case TRANSACTION_getBmp:
				data.enforceInterface(DESCRIPTOR);
				Bitmap _retb=getBmp(data.readInt());
				reply.writeNoException();
				// A leading int marks whether a value follows: 1 and then the bitmap, or 0 alone
				// for null, which Proxy.getBmp mirrors.
				if(_retb!=null)
				{
					reply.writeInt(1);
					// PARCELABLE_WRITE_RETURN_VALUE tells the bitmap that it is being written as a
					// return value.
					_retb.writeToParcel(reply,Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				}
				else
				{
					reply.writeInt(0);
				}
				return true;
			case TRANSACTION_get:
				data.enforceInterface(DESCRIPTOR);
				String _rets=get(data.readInt());
				reply.writeNoException();
				reply.writeString(_rets);
				return true;
			case TRANSACTION_startCmd:
				data.enforceInterface(DESCRIPTOR);
				startCmd(data.readInt(),data.readString());
				reply.writeNoException();
				return true;
			case TRANSACTION_stop:
				data.enforceInterface(DESCRIPTOR);
				stop();
				reply.writeNoException();
				return true;
		}
		// Codes not handled above fall through to Binder's default handling.
		return super.onTransact(code, data, reply, flags);
	}
	@Override
	public IBinder asBinder()
	{
		return this;
	}
	private static class Proxy implements IPluginService
	{
		private IBinder mRemote;
		Proxy(IBinder remote)
		{
			mRemote=remote;
		}
		@Override
		public IBinder asBinder()
		{
			return mRemote;
		}
		public String getInterfaceDescriptor()
		{
			return DESCRIPTOR;
		}
		@Override
		public void registerCallback(IPluginCallback callback) throws RemoteException
		{
			Parcel data=Parcel.obtain(),reply=Parcel.obtain();
			try
			{
				data.writeInterfaceToken(DESCRIPTOR);
				// A null callback is sent as a null binder, which the Stub turns back into null
				// before calling registerCallback.
				data.writeStrongBinder(callback!=null?callback.asBinder():null);
				mRemote.transact(TRANSACTION_registerCallback,data,reply,0);
				reply.readException();
			}
			finally
			{
				reply.recycle();
				data.recycle();
			}
		}
		@Override
		public void unregisterCallback(IPluginCallback callback) throws RemoteException
		{
			Parcel data=Parcel.obtain(),reply=Parcel.obtain();
			try
			{
				data.writeInterfaceToken(DESCRIPTOR);
				data.writeStrongBinder(callback!=null?callback.asBinder():null);
				mRemote.transact(TRANSACTION_unregisterCallback,data,reply,0);
				reply.readException();
			}
			finally
			{
				reply.recycle();
				data.recycle();
			}
		}
		@Override
		public int ver() throws RemoteException
		{
			Parcel data=Parcel.obtain(),reply=Parcel.obtain();
			try
			{
				data.writeInterfaceToken(DESCRIPTOR);
				mRemote.transact(TRANSACTION_ver,data,reply,0);
				// readException rethrows an exception that the service reported; otherwise the
				// reply is left at the int result.
				reply.readException();
				int _ret=reply.readInt();
				return _ret;
			}
			finally
			{
				// Recycling in finally returns both parcels to the pool even when transact throws;
				// the int has already been copied out before the return.
				reply.recycle();
				data.recycle();
			}
		}
		@Override
		public Bitmap getBmp(int id) throws RemoteException
		{
			Parcel data=Parcel.obtain(),reply=Parcel.obtain();
			try
			{
				data.writeInterfaceToken(DESCRIPTOR);
				data.writeInt(id);
				mRemote.transact(TRANSACTION_getBmp,data,reply,0);
				reply.readException();
				Bitmap _ret=null;
				// For example, a flag of 0 means the service returned null and _ret stays null,
				// while any nonzero flag means bitmap data follows.
				if(reply.readInt()!=0)
				{
					_ret=Bitmap.CREATOR.createFromParcel(reply);
				}
				return _ret;
			}
			finally
			{
				reply.recycle();
				data.recycle();
			}
		}
		@Override
		public String get(int what) throws RemoteException
		{
			Parcel data=Parcel.obtain(),reply=Parcel.obtain();
			try
			{
				data.writeInterfaceToken(DESCRIPTOR);
				data.writeInt(what);
				mRemote.transact(TRANSACTION_get,data,reply,0);
				reply.readException();
				// readString gives null when the service returned null.
				String _ret=reply.readString();
				return _ret;
			}
			finally
			{
				reply.recycle();
				data.recycle();
			}
		}
		@Override
		public void startCmd(int what, String arg1) throws RemoteException
		{
			Parcel data=Parcel.obtain(),reply=Parcel.obtain();
			try
			{
				data.writeInterfaceToken(DESCRIPTOR);
				data.writeInt(what);
				data.writeString(arg1);
				// Flags of 0 make the call synchronous, so the caller blocks until the service's
				// startCmd has returned.
				mRemote.transact(TRANSACTION_startCmd,data,reply,0);
				reply.readException();
			}
			finally
			{
				reply.recycle();
				data.recycle();
			}
		}
		@Override
		public void stop() throws RemoteException
		{
			Parcel data=Parcel.obtain(),reply=Parcel.obtain();
			try
			{
				data.writeInterfaceToken(DESCRIPTOR);
				// Only the interface token is sent, and the call still blocks until stop has run
				// in the service.
				mRemote.transact(TRANSACTION_stop,data,reply,0);
				reply.readException();
			}
			finally
			{
				reply.recycle();
				data.recycle();
			}
		}
	}
}}
