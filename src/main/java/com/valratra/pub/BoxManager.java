/*
 * Manages the link to an external box, sending pairing, connecting and state queries to
 * BluetoothControler and device queries to ist_jni. One lazily created instance is shared, and its
 * constructor selects Bluetooth as the connection type. The connect methods pair when needed, then
 * try up to three times with pauses of 1 s and 2 s, and report the outcome as a boolean. Other
 * code calls doBluetoothLogic before talking to the box. It reconnects only when the device
 * reports "CB" and the connection type is Bluetooth.
 */
package com.valratra.pub;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.privevel.bluetooth.BluetoothBond;
import com.privevel.bluetooth.BluetoothControler;
import com.privevel.jni.ist_jni;

public class BoxManager {
	private static final String TAG = "BoxManager";
	public static final int TYPE_USB = 0;
	public static final int TYPE_BLUETOOTH = 1;
	public static final int STATE_NONE = 0;//没有连接
	public static final int STATE_CONNECTING = 1;//正在连接
	public static final int STATE_CONNECTED = 2;//已连接
	/**
	 * Native Bluetooth setup runs only when BluetoothControler.isCbInitBlue is set, and only when
	 * the singleton is created.
	 */
	private BoxManager() {
		setConnectType(TYPE_BLUETOOTH);
		if(BluetoothControler.isCbInitBlue){
			Log.d(TAG, "ist_jni cbInitBlue");
			ist_jni.cbInitBlue();
		}
	}

	private static BoxManager box = null;
	/**
	 * Every caller in this document reaches the manager through this method, so the constructor's
	 * setup runs on the first call.
	 */
	public static BoxManager getInstance() {
		if (box == null)
			box = new BoxManager();
		return box;
	}
	
	/**
	 * A null device falls back to getPairedDevice(null). Returns false only when no device is
	 * found, pairing fails or all three connect attempts fail. Being connected to the same address already skips
	 * pairing and connecting.
	 */
	public synchronized boolean connectBluetooth(BluetoothDevice device){
		setConnectType(TYPE_BLUETOOTH);
		
		if (device == null) {
			device = BluetoothControler.getPairedDevice(null);
		}
		if (device == null) { return false; }
		
		boolean needConnect = true;
		
		// If already connected to the same address, the method returns true without pairing or
		// connecting. A different address goes through pairing and connecting as usual.
		if (STATE_CONNECTED == getBluetoothConnectState()) {
			BluetoothDevice current = BluetoothControler.getDevice();
			if ((current != null) && (current.getAddress().equals(device.getAddress()))) {
				needConnect = false;
			}
		}
		
		if(needConnect){
			
			System.out.print("BluetoothDevice1 state:");
			System.out.println(device.getBondState());
			//如果没有配对成功,则调用配对函数
			if(device.getBondState() != BluetoothDevice.BOND_BONDED){//配对
				// Pairing uses a fixed PIN. A failed start is only logged, because the bond-state
				// check below decides the outcome.
				boolean pairStarted = BluetoothBond.pair(device,"0000");
				if(pairStarted){
					System.out.println("BlueTooth make pair success!");
				}else{
					System.out.println("Bluetooth make pair fail!");
				}
				
				//等待配对完成
				while(device.getBondState() == BluetoothDevice.BOND_BONDING){
					try {
						Thread.sleep(1000);
						System.out.println("Bluetooth make pair fail1!");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if(device.getBondState() != BluetoothDevice.BOND_BONDED){ return false; }
			}
			System.out.print("BluetoothDevice2 state:");
			System.out.println(device.getBondState());
			
			Log.d(TAG, "need connect to " + device.getName() + " : " + device.getAddress());
			// Three attempts with 1 s and then 2 s pauses, so a device that never answers costs at
			// least 3 s plus the time of the connect calls before false is returned.
			if (!BluetoothControler.connect(device)) {
				try{ Thread.sleep(1 * 1000);}catch(InterruptedException e){e.printStackTrace();}
				if (!BluetoothControler.connect(device)) {
					try{ Thread.sleep(2 * 1000);}catch(InterruptedException e){e.printStackTrace();}
					if (!BluetoothControler.connect(device)) {
						return false;
					}
				}
			}
		}
		
		return true;
	}
	
	public synchronized boolean connectBluetooth(String address){
		return connectBluetooth(BluetoothControler.getPairedDevice(address));
	}
	
	public synchronized boolean connectBluetooth(){
		// Passes an empty address to getPairedDevice. If that yields null,
		// connectBluetooth(BluetoothDevice) falls back to getPairedDevice(null).
		return connectBluetooth("");
	}
	
	public synchronized boolean connectLastBluetooth(){
		// When not connected, reConnect is retried with the same 1 s and 2 s back-off. When
		// connected and getDevice returns a device, true is returned at once.
		if (getBluetoothConnectState() != STATE_CONNECTED) {
			if (!BluetoothControler.reConnect()) {
				try{ Thread.sleep(1 * 1000);}catch(InterruptedException e){e.printStackTrace();}
				if (!BluetoothControler.reConnect()) {
					try{ Thread.sleep(2 * 1000);}catch(InterruptedException e){e.printStackTrace();}
					if (!BluetoothControler.reConnect()) {
						return false;
					}
				}
			}
		} else {
			BluetoothDevice device = BluetoothControler.getDevice();
			if (device == null) {
				if (!BluetoothControler.connect(device)) {
					try{ Thread.sleep(1 * 1000);}catch(InterruptedException e){e.printStackTrace();}
					if (!BluetoothControler.connect(device)) {
						try{ Thread.sleep(2 * 1000);}catch(InterruptedException e){e.printStackTrace();}
						if (!BluetoothControler.connect(device)) {
							return false;
						}
					}
				}
			}
		}
		
		return true;
	}
	
	public void closeBluetoothConnection(){
		BluetoothControler.close();
	}

	public void setConnectType(int type) {
		BluetoothControler.setConnectType(type);
	}

	public int getConnectType() {
		// Reads BluetoothControler's static field rather than a value kept in this class.
		return BluetoothControler.CONNECT_TYPE;
	}
	
	synchronized public int getBluetoothConnectState() {
		// Callers in this document only test whether this value equals STATE_CONNECTED.
		int state = BluetoothControler.getState();
		Log.d(TAG, "getBluetoothConnectState: " + state);
		return state;
	}
	
	public int getDeviceState() {
		return ist_jni.getHzStat();
	}
	
	public boolean doBluetoothLogic() {
		boolean ok = true;
		String whoami = ist_jni.whoami();
		// Only a device reporting "CB" (in any case) on the Bluetooth connection type triggers a
		// reconnect. Every other device returns true without touching Bluetooth.
		if("CB".equalsIgnoreCase(whoami)){
			Log.d(TAG, "盒子设备");
			if (BluetoothControler.CONNECT_TYPE == TYPE_BLUETOOTH) {
				ok = connectLastBluetooth();
			}
		}
		if (!ok) return false;
		return true;
	}
	
	public void doBluetoothLogicClose() {
		
	}
	
	public String getBoxVersion(){
		return ist_jni.getVersion();
	}
}
