/*
 * Carries a one-way command notification made of a command code, an int argument and a string
 * across Binder. Stub receives incoming transactions and hands them to onCmd, and Proxy turns
 * onCmd calls into transactions on a remote IBinder. asInterface picks between them: it returns
 * the object itself when the binder lives in this process and wraps it in a Proxy otherwise.
 */
package mco.prj.srv.bwplugin;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPluginCallback extends IInterface
{
public void onCmd(int cmd, int arg1, String arg2) throws RemoteException;
public static abstract class Stub extends Binder implements IPluginCallback
{
	private static final String DESCRIPTOR = "mco.prj.srv.bwplugin.IPluginCallback";
	static final int TRANSACTION_onCmd = IBinder.FIRST_CALL_TRANSACTION+0;
	public Stub()
	{
		this.attachInterface(this,DESCRIPTOR);
	}
	public static IPluginCallback asInterface(IBinder obj)
	{
		if(obj==null) return null;
		IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
		// A binder from this process yields the implementation itself, so calls skip parceling.
		if(iin!=null && (iin instanceof IPluginCallback)) return ((IPluginCallback)iin);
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
			case TRANSACTION_onCmd:
				// enforceInterface checks the token that Proxy writes first; the read order of two
				// ints and then a string must match the write order in Proxy.onCmd.
				data.enforceInterface(DESCRIPTOR);
				onCmd(data.readInt(),data.readInt(),data.readString());
				return true;
		}
		return super.onTransact(code, data, reply, flags);
	}
	@Override
	public IBinder asBinder()
	{
		return this;
	}
	private static class Proxy implements IPluginCallback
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
		public void onCmd(int cmd, int arg1, String arg2) throws RemoteException
		{
			Parcel data=Parcel.obtain();
			try
			{
				data.writeInterfaceToken(DESCRIPTOR);
				data.writeInt(cmd);
				data.writeInt(arg1);
				data.writeString(arg2);
				// FLAG_ONEWAY makes transact return without waiting for the callee, so no reply
				// parcel is passed and exceptions thrown by the receiver do not reach this caller.
				mRemote.transact(TRANSACTION_onCmd,data,null,FLAG_ONEWAY);
			}
			finally
			{
				data.recycle();
			}
		}
	}
}}
