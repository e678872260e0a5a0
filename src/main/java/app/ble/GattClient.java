/*
 * Runs one Bluetooth LE GATT connection to a device and moves bytes over it. connect and
 * initAndConnect start a link on a single shared instance. The callbacks in gattCallback then
 * advance connectStep through Connecting, CheckForEncryption or WaitForBonding,
 * PreparingCharacteristics and Login, reporting progress to the message listener as string codes.
 * Two send paths share the write characteristic: onTransmissionSent sends a transmission's packets
 * through writePacket, and writeBlock sends batches through writeNextChunk; each write callback
 * leads to the next write. Main-looper timers bound the early connect steps, and every reconnect
 * draws on one connectRetries budget.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import app.model.ByteUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.firmware.PayloadTask;
import app.scan.BluetoothDeviceEntry;

public class GattClient extends DeviceManager {
  private static final String logTag = GattClient.class.getSimpleName();
  /**
   * Primary service UUIDs of the iNav, iNS and iNX models, as returned by getServiceUuids and
   * getServiceParcelUuid. The iNav also carries its data and write characteristics in this
   * service, while the iNS and iNX use the separate data services declared below.
   */
  private static final UUID iNavServiceUuid = UUID
      .fromString("5EE1B93C-3DF6-11E4-9D9F-164230D1DF67");
  private static final UUID mldpServiceUuid = UUID
      .fromString("00035B03-58E6-07DD-021A-08123A000300");
  private static final UUID iNavCharUuid = UUID
      .fromString("BBBBBBBB-3DF6-11E4-9D9F-164230D1DF67");
  private static final UUID iNavWriteCharUuid = UUID
      .fromString("AAAAAAAA-3DF6-11E4-9D9F-164230D1DF67");
  private static final UUID mldpDataUuid = UUID
      .fromString("00035B03-58E6-07DD-021A-08123A000301");
  private static final UUID mldpControlUuid = UUID
      .fromString("00035b03-58e6-07dd-021a-08123a0003ff");
  /**
   * Standard client characteristic configuration descriptor: writing an enable or disable value to
   * it switches notifications or indications for its characteristic on the device.
   */
  private static final UUID clientConfigUuid = UUID
      .fromString("00002902-0000-1000-8000-00805f9b34fb");
  private static final UUID iNsServiceUuid = UUID
      .fromString("60054001-F97C-C5A3-9941-1C799C307DDF");
  private static final UUID iNsDataServiceUuid = UUID
      .fromString("60055001-F97C-C5A3-9941-1C799C307DDF");
  private static final UUID iNsWriteCharUuid = UUID
      .fromString("60055003-F97C-C5A3-9941-1C799C307DDF");
  private static final UUID iNsDataCharUuid = UUID
      .fromString("60055002-F97C-C5A3-9941-1C799C307DDF");

  private static final UUID iNxServiceUuid = UUID.fromString("8EE74001-818D-CF84-A142-DC849F91BEE7");
  private static final UUID iNxDataServiceUuid = UUID.fromString("8EE75001-818D-CF84-A142-DC849F91BEE7");
  private static final UUID iNxWriteCharUuid = UUID.fromString("8EE75003-818D-CF84-A142-DC849F91BEE7");
  private static final UUID iNxDataCharUuid = UUID.fromString("8EE75002-818D-CF84-A142-DC849F91BEE7");
  /**
   * Single shared client. The constructor is private, so initAndConnect creates it once and then
   * reuses and resets it on every later connect.
   */
  private static GattClient instance;
  /**
   * 33 marks a packet that has not yet failed to send.
   */
  int sendRetries = 33;
  /**
   * Set to 1 when readCharacteristicsForEncryption starts. While it is above zero, any read
   * callback counts as the outcome of that encryption probe rather than as an ordinary read.
   */
  int encryptionRead = 0;
  /**
   * Reconnect budget shared by the timeout task and the disconnect handler, each of which
   * decrements it before reconnecting. Starting from 10, nine reconnects are made and the tenth
   * failure reports DEVICE_PROBLEM_CONNECTING.
   */
  int connectRetries = 10;
  /**
   * The declaration order of the ConnectStep constants matters: onConnectionStateChange and
   * onDeviceBonded compare ordinals against PreparingCharacteristics to tell early steps from
   * later ones.
   */
  ConnectStep connectStep = ConnectStep.Idle;
  private BluetoothGatt gatt;
  private BluetoothManager bluetoothManager;
  /**
   * writeChar carries outgoing packets and readChar is the model's data characteristic.
   * mldpDataChar, found only for the iNav, is the target of writeMldpData.
   */
  private BluetoothGattCharacteristic writeChar, readChar,
      mldpDataChar;
  /**
   * Counts the two events that must both happen before the next packet goes out: the accepted
   * writeCharacteristic call in writePacket and the write callback. claimWriteAttempt lets only
   * whichever of them comes second send on.
   */
  volatile int writeAttempt = 0;
  /**
   * Batches for writeBlock. Each array is one block, written packet by packet, and is dropped from
   * the front of the list once its last packet is done.
   */
  ArrayList<Packet[]> pendingChunks;
  /**
   * Index into currentChunks of the next packet writePacket will send. It advances only after
   * writeCharacteristic accepts a packet.
   */
  private int currentChunkIndex;
  /**
   * Set true by every write callback. Callers may clear it with setWriteComplete and then poll
   * isWriteComplete to learn that a write has finished since.
   */
  private boolean writeComplete;
  /**
   * True from an accepted writePacket write until its callback. isSendBlocked reports it, and
   * writeNextChunk waits on it.
   */
  private boolean writeInFlight;
  /**
   * Single-threaded, so scheduled retries and polls of writePacket and writeNextChunk run one at a
   * time; writePacket is also called from the write callback's thread.
   */
  private final ScheduledExecutorService sendExecutor = Executors.newSingleThreadScheduledExecutor();
  /**
   * FIFO of descriptor writes. Only the head is written at a time, and onDescriptorWrite starts
   * the next one.
   */
  private final ArrayList<BluetoothGattDescriptor> pendingDescriptors = new ArrayList<>();
  /**
   * True from the moment connectGatt2 starts a connect until the link comes up, fails or times
   * out. It selects the 100 ms ticking branch of connectTimeoutTask and the reconnect branch of
   * onConnectionStateChange.
   */
  private boolean connectAttemptActive = false;
  private int chunkIndex;
  private ConnectionState connectionState;
  /**
   * Static so that reconnects from the timeout task and from the callbacks reuse the entry of the
   * last connect.
   */
  private static BluetoothDeviceEntry connectDevice = null;
  private String deviceName = "New Button";
  /**
   * Set by reset before it disconnects, so the resulting state change is reported as
   * DEVICE_DISCONNECTED_SILENTLY instead of being retried. It is cleared when that change, or a
   * change from a replaced link, arrives.
   */
  private boolean disconnectPending = false;
  private Packet[] currentChunks = null;
  private PayloadTask responseCallback;
  /**
   * Taken when the link comes up; onServicesDiscovered subtracts it to work out how long to delay
   * the iNav login.
   */
  long connectStartTime;
  /**
   * Milliseconds counted by connectTimeoutTask during Connecting, in steps of 100. initAndConnect
   * zeroes it for each reused connect.
   */
  private int connectElapsedMs = 0;
  /**
   * Runs on the main looper. In Connecting it re-posts itself every 100 ms and gives up once
   * 10_000 ms are counted; in CheckForEncryption or WaitForBonding it is posted once for 10 s.
   * Either way, a timeout reconnects while connectRetries lasts, and otherwise reports
   * DEVICE_PROBLEM_CONNECTING and disconnects.
   */
  private final Runnable connectTimeoutTask = new Runnable() {
    @Override
    public void run() {
      if (GattClient.this.connectAttemptActive) {
        // The first run comes 100 ms after enterConnecting; after 99 more runs the count reaches
        // 10_000, so the attempt times out about 10 s after it started.
        connectElapsedMs += 100;
        if (connectElapsedMs < 10_000) {
          timeoutHandler2.postDelayed(this, 100);
          return;
        } else {
          connectAttemptActive = false;
          Log.d(logTag, "Connection timeout occurred.");
          if (--connectRetries > 0 && gatt != null) {
            Log.d(logTag, "disconnect();");
            disconnectGatt();
            gatt.close();
            connect(context, connectDevice, messageListener);
            return;
          } else {
            // With the budget spent the failure is reported; without a handle there is nothing
            // left to disconnect.
            messageListener.onMessage("DEVICE_PROBLEM_CONNECTING", null);
            if (gatt == null) {
              return;
            }
          }
          Log.d(logTag, "disconnect();");
          disconnectGatt();
        }
      } else if (connectStep == ConnectStep.WaitForBonding || connectStep == ConnectStep.CheckForEncryption) {
        Log.d(logTag, "Connection timeout occurred.");
        if (--connectRetries > 0 && gatt != null) {
          Log.d(logTag, "disconnect();");
          disconnectGatt();
          gatt.close();
          connect(context, connectDevice, messageListener);
          return;
        } else {
          messageListener.onMessage("DEVICE_PROBLEM_CONNECTING", null);
          if (gatt == null) {
            return;
          }
        }
        Log.d(logTag, "disconnect();");
        disconnectGatt();
      }

    }
  };
  /**
   * Both handlers post to the main looper, so the timeout task and the delayed iNav login run on
   * the main thread.
   */
  private final Handler timeoutHandler2;
  private final Handler delayHandler;
  private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

      // Just to log the status, and wrap in a try/catch statement (security exception).
      try {
        Log.d(logTag,
            "onConnectionStateChange -- " + gatt.getDevice().getName() + " | Status: " + statusName(status)
                +
                "  | State: " + connectionStateName(newState) + " | DisconnectionPending: "
                + disconnectPending);
      } catch (SecurityException se) {
        se.printStackTrace();
        Log.d(logTag, "Don't have permission for gatt (" + se.getMessage() + ")");
      }

      // A state change of a BluetoothGatt that a later connect has replaced belongs to the
      // earlier link: that link is closed and the current one is left alone.
      if (GattClient.this.gatt != null && gatt != GattClient.this.gatt) {
        disconnectPending = false;
        gatt.close();
        return;
      }

      // Without a listener nothing can be reported, so the change is dropped and no cleanup is
      // done.
      if (GattClient.this.messageListener == null) {
        Log.d(logTag, "!! DeviceResponse is null !!");
        return;
      }

      // getDeviceModel comes from the base class. A link that comes up while the model is Unknown
      // is not driven further, and connectStep returns to Idle.
      if (getDeviceModel() == DeviceModel.Unknown && newState == BluetoothProfile.STATE_CONNECTED) {
        Log.d(logTag, "Connection occurred when no connection was expected!");
        changeConnectState2(ConnectStep.Idle);
        return;
      }

      if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
        // Accepts the connect only once per attempt. A second CONNECTED report, or one that
        // arrives after characteristics preparation began, is only logged.
        if (connectionState != ConnectionState.CONNECTED && connectStep.ordinal() < ConnectStep.PreparingCharacteristics.ordinal()) {
          timeoutHandler2.removeCallbacks(connectTimeoutTask);
          connectStartTime = System.currentTimeMillis();
          connectionState = ConnectionState.CONNECTED;

          Log.d(logTag, "BLE GATT connected! " + this.hashCode());
          messageListener.onMessage("DEVICE_CONNECTED", null);

          // Adopts the handle this callback carries; later discovery, reads and writes use it.
          GattClient.this.gatt = gatt;

          int bondState = gatt.getDevice().getBondState();

          Log.d(logTag, "Connected to device of type " + getDeviceModel().name());
          Log.d(logTag, String.format("Device bond state: %d", bondState));
          connectAttemptActive = false;

          // For the iNav: an unbonded device waits for bonding. A bonded device reached from a
          // step other than Connecting goes straight to service discovery. A bonded device reached
          // straight from Connecting first runs the encryption probe.
          if (getDeviceModel() == DeviceModel.iNav) {
            if (bondState != BluetoothDevice.BOND_BONDED) {
              changeConnectState2(ConnectStep.WaitForBonding);
            } else if (connectStep != ConnectStep.Connecting) {
              changeConnectState2(ConnectStep.PreparingCharacteristics);
            } else {
              changeConnectState2(ConnectStep.CheckForEncryption);
            }
          } else {
            // Other models go to the encryption probe unless the bond is still in progress
            // (BOND_BONDING), which leaves the step unchanged for onDeviceBonded to advance.
            if (bondState == BluetoothDevice.BOND_BONDED || bondState == BluetoothDevice.BOND_NONE) {
              changeConnectState2(ConnectStep.CheckForEncryption);
            }
          }
        } else {
          Log.d(logTag, "*** Received connection notice when we're already connected. ***");
        }
      } else if (disconnectPending) {
        // disconnectPending is set by reset, so this disconnect was requested and is reported
        // without a retry.
        disconnectPending = false;
        connectionState = ConnectionState.DISCONNECTED;
        Log.d(logTag, "Received confirmation that we've disconnected (as expected).");
        messageListener.onMessage("DEVICE_DISCONNECTED_SILENTLY", null);

      } else if (connectAttemptActive) {
        connectAttemptActive = false;
        connectionState = ConnectionState.DISCONNECTED;
        Log.d(logTag, "There was an issue attempting to connect. Disconnecting from GATT server.");
        if (--connectRetries > 0) {
          Log.d(logTag, "Device has disconnected (attempt to reconnect).");
          gatt.close();
          connect(context, connectDevice, messageListener);
          return;
        }
        messageListener.onMessage("DEVICE_PROBLEM_CONNECTING", null);
        // Retries are used up. After the failure is reported, control falls through to the
        // disconnected cleanup below.
        try {
          Thread.sleep(100);
        } catch (Exception e) {
          e.printStackTrace();
        }
        Log.d(logTag, "disconnect();");
      } else if (--connectRetries > 0) {
        connectionState = ConnectionState.DISCONNECTED;
        Log.d(logTag, "Device has disconnected (attempt to reconnect).");
        gatt.close();
        connect(context, connectDevice, messageListener);
        return;
      } else {

        connectionState = ConnectionState.DISCONNECTED;
        messageListener.onMessage("DEVICE_DISCONNECTED", null);
      }

      // Every branch that did not return ends here. A disconnected link is closed, and the retry
      // budget is refilled to 10 for the next connect.
      if (newState == BluetoothProfile.STATE_DISCONNECTED) {
        reinitialize(context);
        gatt.disconnect();
        gatt.close();
        connectRetries = 10;
      }

    }

    // Target of the delayed iNav login. enterLogin ignores it unless the step is still
    // PreparingCharacteristics.
    private void startLogin() {
      changeConnectState2(ConnectStep.Login);

    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      Log.d(logTag, "onServicesDiscovered called, status = " + statusName(status));

      if (status == BluetoothGatt.GATT_SUCCESS) {
        for (BluetoothGattService svc : gatt.getServices()) {
          Log.d(logTag, "GATT Service: " + svc.getUuid().toString());
        }

        // On a connect that runs the encryption probe, discovery happens twice: first in
        // CheckForEncryption to issue the probe reads, then again from PreparingCharacteristics to
        // set up the characteristics.
        if (connectStep == ConnectStep.CheckForEncryption) {
          Log.d(logTag, "Services discovered.  Reading from chars to see if encryption is needed.");
          readCharacteristicsForEncryption();
        } else if (connectStep == ConnectStep.PreparingCharacteristics || connectStep == ConnectStep.WaitForBonding) {
          connectionState = ConnectionState.SERVICES_DISCOVERED;
          configureCharacteristics();
          selectWriteCharacteristic();
          deviceName = gatt.getDevice().getName();

          long elapsed = System.currentTimeMillis() - connectStartTime;
          Log.d(logTag, "Connection completed in " + elapsed + "ms");

          // An iNav goes to login no sooner than 2 seconds after the connection started.
          if (getDeviceModel() == DeviceModel.iNav) {
            // Example: if discovery finishes 700 ms after the link came up, diff is 1300 and login
            // is posted 1300 ms later. At 2500 ms diff is -500, and login runs at once.
            long diff = 2_000 - elapsed;
            if (diff > 0) {
              delayHandler.postDelayed(this::startLogin, diff);
              return;
            }
          }
          changeConnectState2(ConnectStep.Login);
        } else {
          Log.d(logTag, "Services discovered from unexpected state [" + connectStep + "]");
        }

      } else {
        Log.d(logTag,
            (status == 129) ? "onServicesDiscovered received 129 error" :
                "onServicesDiscovered received: " + status);
      }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                      int status) {
      // Any completion, whatever its status, clears the busy flag and marks the write complete.
      writeComplete = true;
      writeInFlight = false;

      // The callback's claim for a writePacket write. A true result means writePacket has already
      // made its own claim, so this callback sends the next packet.
      boolean sendNext = claimWriteAttempt();
      // A transmission in progress takes precedence: block chunks advance only while currentChunks
      // is null.
      if (currentChunks != null) {
        if (sendNext) {

          writePacket();
        }
      } else if (pendingChunks != null && pendingChunks.size() > 0) {
        // Example: with blocks of 3 and 2 packets, the third callback brings chunkIndex to 3, so
        // the first block is dropped and packet 0 of the second block is sent next. Once the list
        // is empty, writeNextChunk sends nothing.
        ++chunkIndex;
        if (chunkIndex >= pendingChunks.get(0).length) {
          // Moving on from this block...
          pendingChunks.remove(0);
          chunkIndex = 0;
        }
        writeNextChunk();
      }

      // If drive was deferred while this write was in flight, run it now that this write is done.
      if (GattClient.this.driveDeferred) {
        GattClient.this.driveDeferred = false;
        GattClient.this.drive();
      }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                     int status) {
      // Any read callback during the probe, whatever its status, counts as the probe passing and
      // starts discovery for characteristics preparation.
      if (encryptionRead > 0) {
        Log.d(logTag,
            "Read from char: " + characteristic + " | Status: " + statusName(status) +
                " | CurrentState: " +
                connectStep);
        if (connectStep == ConnectStep.CheckForEncryption || connectStep == ConnectStep.WaitForBonding) {
          enterPreparing();
        }
      } else {
        Log.d(logTag, "onCharacteristicRead: " + Arrays.toString(characteristic.getValue()));
        // Outside the probe, a read that arrives while the step is still CheckForEncryption moves
        // the link to WaitForBonding.
        if (connectStep == ConnectStep.CheckForEncryption) {
          enterWaitForBonding();
        }
      }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
      super.onCharacteristicChanged(gatt, characteristic);

      byte[] data = characteristic.getValue();

      Log.d(logTag, "Received " + data.length + " bytes.");

      // MLDP data notifications go to the response callback, which receives the bytes through
      // setPayload before it runs. Notifications from every other characteristic feed the
      // inherited processPacket.
      if (characteristic.getUuid().equals(mldpDataUuid)) {
        Log.d(logTag, "MLDP R: " + ByteUtils.toHexString(data, true));
        if (responseCallback != null) {
          responseCallback.setPayload(data);
          responseCallback.run();
        }
      } else {
        GattClient.this.processPacket(data);
      }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
      // Locked together with writeDescriptorQueued. The head is dropped only if it is the
      // descriptor just written; the next one is then started, skipping any the stack refuses, so
      // a refused write never leaves the queue stuck.
      synchronized (pendingDescriptors) {
        if (!pendingDescriptors.isEmpty() && pendingDescriptors.get(0) == descriptor) {
          pendingDescriptors.remove(0);
        }
        while (!pendingDescriptors.isEmpty() && !gatt.writeDescriptor(pendingDescriptors.get(0))) {
          pendingDescriptors.remove(0);
        }
      }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
      // The negotiated MTU is passed on as the maximum packet size, as selectWriteCharacteristic
      // does with its fixed sizes.
      super.onMtuChanged(gatt, mtu, status);
      setMaxPacketSize(mtu);
      Log.d(logTag,
          String.format(Locale.US, "Mtu Changed. mtu: %d | status: %s", mtu, statusName(status)));
    }
  };

  /**
   * Both handlers are bound to the main looper whatever the calling thread. A missing
   * BluetoothManager is only logged here and is looked up again in initAndConnect.
   */
  private GattClient(Context context) {
    super(context);

    bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    if (bluetoothManager == null) {
      Log.e(logTag, "Unable to initialize BluetoothManager");
    }

    timeoutHandler2 = new Handler(Looper.getMainLooper());
    delayHandler = new Handler(Looper.getMainLooper());
  }

  private static String connectionStateName(int state) {
    switch (state) {
      case BluetoothProfile.STATE_CONNECTED:
        return "STATE_CONNECTED";
      case BluetoothProfile.STATE_CONNECTING:
        return "STATE_CONNECTING";
      case BluetoothProfile.STATE_DISCONNECTED:
        return "STATE_DISCONNECTED";
      case BluetoothProfile.STATE_DISCONNECTING:
        return "STATE_DISCONNECTING";
      default:
        return "STATE_UNKNOWN";
    }

  }

  private static String statusName(int status) {
    switch (status) {
      case BluetoothGatt.GATT_SUCCESS:
        return "SUCCESS";
      case BluetoothGatt.GATT_READ_NOT_PERMITTED:
        return "READ_NOT_PERMITTED";
      case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
        return "WRITE_NOT_PERMITTED";
      case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
        return "INSUFFICIENT_AUTHENTICATION";
      case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
        return "REQUEST_NOT_SUPPORTED";
      case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
        return "INSUFFICIENT_ENCRYPTION";
      case BluetoothGatt.GATT_INVALID_OFFSET:
        return "INVALID_OFFSET";
      case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
        return "INVALID_ATTRIBUTE_LENGTH";
      case BluetoothGatt.GATT_CONNECTION_CONGESTED:
        return "CONNECTION_CONGESTED";
      case BluetoothGatt.GATT_FAILURE:
        return "GATT_FAILURE";
      case 133:
        return "GATT_FAILURE";
      case 19:
        return "REMOTE_DEVICE_TERMINATED_CONNECTION";
      case 22:
        return "ANDROID_TERMINATED_CONNECTION";
      default:
        return "STATUS_UNKNOWN (" + status + ")";
    }
  }

  /**
   * Example: writePacket resets writeAttempt to 0, and its own claim makes it 1 (false). The write
   * callback's claim makes it 2, returns true and bumps it to 3, so any later claim for the same
   * write returns false. Synchronized so the two threads cannot both see 2.
   */
  private synchronized boolean claimWriteAttempt() {
    if (++writeAttempt == 2) {
      ++writeAttempt;
      return true;
    }
    return false;
  }

  /**
   * Sends currentChunks[currentChunkIndex]. After an accepted write, the next packet goes out
   * either from here, when the callback has already arrived, or from onCharacteristicWrite. Once
   * the index passes the end, the transmission is cleared.
   */
  private void writePacket() {
    if (currentChunks == null || gatt == null || writeChar == null) {
      writeInFlight = false;
      return;
    }

    int chunkCount = currentChunks.length;
    if (currentChunkIndex < chunkCount) {
      byte[] data = currentChunks[currentChunkIndex].toBytes();
      do {
        // sendRetries is 33 until a send of the current packet fails, so the resend note is
        // logged just for retries.
        if (sendRetries != 33) {
          logDebug("* Re-sending packet");
        }

        // Reset before the write so that the claim after it and the callback's claim pair up for
        // this packet.
        writeAttempt = 0;

        writeChar.setValue(data);
        boolean result = gatt.writeCharacteristic(writeChar);
        if (result) {
          ++currentChunkIndex;
          sendRetries = 33;
          writeInFlight = true;
          boolean sendNext = claimWriteAttempt();
          logDebug("* S: (" + ((chunkCount == 1) ? "" : currentChunkIndex + "/" + chunkCount + " - ") +
              data.length + ") " + ByteUtils.toHexString(data, true));

          if (sendNext && currentChunks != null) {
            writePacket();
          }
          break;

        } else if (--sendRetries > 0) {
          // On failure, retry in 20 ms on the send executor and leave; a success ends the loop.
          logDebug("* S: Failed to send packet... trying again in 20 ms.");
          sendExecutor.schedule(GattClient.this::writePacket,
              20, TimeUnit.MILLISECONDS);
          return;
        } else {
          // Example: from 33, each refused write decrements once and the 33rd refusal reaches 0.
          // So after 33 attempts, 20 ms apart, the transmission is dropped and the loop exits.
          logDebug("* S: Failed to send packet.");
          currentChunks = null;
          currentChunkIndex = 0;
          writeInFlight = false;
        }
      } while (sendRetries > 0);
    } else {
      // Reached on the call that follows the acceptance of the last packet, which ends the
      // transmission.
      logDebug("* --");
      currentChunks = null;
      currentChunkIndex = 0;
      writeInFlight = false;
    }
  }

  /**
   * Logs the transition with two calling frames taken from the thread's stack, then runs the
   * matching enter method, which sets connectStep itself. Idle reaches enterIdle through the
   * default case.
   */
  private void changeConnectState2(ConnectStep nextState) {
    StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
    StackTraceElement caller = stackTrace[4];
    StackTraceElement caller2 = stackTrace[3];
    String caller3 = caller.getFileName() + " -> " + caller.getMethodName() + "():"
        + caller.getLineNumber() + " -> " + caller2.getMethodName() + "():" + caller2.getLineNumber();
    Log.d(logTag, "changeConnectState(): Change from " + connectStep + " to " + nextState
        + "\n  -- caller" + caller3);

    switch (nextState) {
      case Connecting:
        enterConnecting();
        break;
      case CheckForEncryption:
        enterCheckForEncryption();
        break;
      case WaitForBonding:
        enterWaitForBonding();
        break;
      case PreparingCharacteristics:
        enterPreparing();
        break;
      case Login:
        enterLogin();
        break;
      case Connected:
        enterConnected();
        break;
      default:
        enterIdle();
        break;
    }
  }

  /**
   * Returns null and does nothing without a listener. Passes reinitializing=true, so a reconnect
   * made through here keeps the decremented connectRetries.
   */
  public static GattClient connect(Context context, BluetoothDeviceEntry deviceEntry,
                                   MessageListener messageListener) {
    if (messageListener != null) {
      return initAndConnect(context, deviceEntry, messageListener, true);
    }
    return null;
  }

  /**
   * Creates the shared instance on first use; otherwise clears the previous link's
   * characteristics, batches and step state on it. Returns null when there is no BluetoothManager
   * or no device. Otherwise it starts the connect on a new thread and returns the instance before
   * the link is up.
   */
  public static GattClient initAndConnect(Context context, BluetoothDeviceEntry deviceEntry,
                                          MessageListener messageListener,
                                          boolean reinitializing) {
    if (instance == null) {
      instance = new GattClient(context);
      instance.connectRetries = 10;
    } else {
      instance.reinitialize(context);
      // Only a call with reinitializing false refills the retry budget.
      if (!reinitializing) {
        instance.connectRetries = 10;
      }
      instance.writeChar = null;
      instance.readChar = null;
      instance.mldpDataChar = null;
      instance.pendingChunks = null;
      instance.chunkIndex = 0;
      instance.writeComplete = false;
      instance.writeInFlight = false;
      instance.connectionState = ConnectionState.DISCONNECTED;
      instance.connectStep = ConnectStep.Idle;
      instance.connectAttemptActive = false;
      instance.connectElapsedMs = 0;
      instance.responseCallback = null;
    }

    if (instance.bluetoothManager == null) {
      instance.bluetoothManager = (BluetoothManager) context
          .getSystemService(Context.BLUETOOTH_SERVICE);
    }

    if (instance.bluetoothManager == null) {
      Log.e(logTag, "Unable to initialize BluetoothManager");
      return null;
    }

    connectDevice = deviceEntry;

    BluetoothAdapter adapter = instance.bluetoothManager.getAdapter();
    adapter.cancelDiscovery();

    if (deviceEntry.getDevice() == null) {
      Log.d(logTag, "Device not found.");
      return null;
    }

    instance.beginConnect(deviceEntry, messageListener);
    return instance;
  }

  /**
   * Called from reset before disconnecting; the descriptor write is what turns notifications
   * off on the device.
   */
  private void disableNotifications() {
    if (gatt != null && readChar != null) {
      gatt.setCharacteristicNotification(readChar, false);
      gatt.setCharacteristicNotification(readChar, true);
      Log.d(logTag, "Disabling Notification.");

      BluetoothGattDescriptor descriptor = readChar
          .getDescriptor(clientConfigUuid);
      descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
      gatt.writeDescriptor(descriptor);
    }
  }

  /**
   * Picks the model's data service (the iNav's by default), keeps its data characteristic as
   * readChar, and queues a configuration-descriptor write for each notify or indicate
   * characteristic in that service. For the iNav, the MLDP service's characteristics get the same
   * treatment.
   */
  private void configureCharacteristics() {
    pendingDescriptors.clear();
    UUID serviceUuid = iNavServiceUuid;
    UUID charUuid = iNavCharUuid;

    if (getDeviceModel() == DeviceModel.iNS || getDeviceModel() == DeviceModel.PedScout) {
      serviceUuid = iNsDataServiceUuid;
      charUuid = iNsDataCharUuid;
    } else if (getDeviceModel() == DeviceModel.iNX) {
      serviceUuid = iNxDataServiceUuid;
      charUuid = iNxDataCharUuid;
    }

    BluetoothGattService service = gatt.getService(serviceUuid);
    readChar = service.getCharacteristic(charUuid);

    if (getDeviceModel() == DeviceModel.iNav) {
      for (BluetoothGattCharacteristic characteristic : gatt.getService(mldpServiceUuid)
          .getCharacteristics()) {
        Log.d(logTag, "Characteristics: " + characteristic.getUuid().toString());
        if (characteristic.getUuid().equals(mldpDataUuid)) {
          mldpDataChar = characteristic;
          Log.d(logTag, "Found MLDP data characteristic");
        } else if (characteristic.getUuid().equals(mldpControlUuid)) {
          Log.d(logTag, "Found MLDP control characteristic.");
        }
        int property = characteristic.getProperties();
        if ((property & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
          gatt.setCharacteristicNotification(characteristic, true);
          BluetoothGattDescriptor descriptor = characteristic.getDescriptor(clientConfigUuid);
          descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
          writeDescriptorQueued(descriptor);
          Log.d(logTag, "Enabling notifications on MLDP characteristic.");
        }
        if ((property & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
          gatt.setCharacteristicNotification(characteristic, true);
          BluetoothGattDescriptor descriptor = characteristic.getDescriptor(clientConfigUuid);
          descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
          writeDescriptorQueued(descriptor);
          Log.d(logTag, "Enabling indicate on MLDP characteristic.");
        }
        // Order matters: an MLDP characteristic with both write properties ends up
        // write-without-response, since that type is set last.
        if ((property & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
          characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
        if ((property & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
          Log.d(logTag, String.format(Locale.US, "Setting write -no response on char %s",
              characteristic.getUuid().toString()));
          characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }
      }
    }

    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
      Log.d(logTag, "Characteristic: " + characteristic.getUuid().toString()
          + " | Properties: " +
          characteristic.getProperties());
      int property3 = characteristic.getProperties();
      if ((property3 & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
        gatt.setCharacteristicNotification(characteristic, true);
        Log.d(logTag, "Enabling Notification.");
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(clientConfigUuid);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        writeDescriptorQueued(descriptor);
      }
      if ((property3 & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
        gatt.setCharacteristicNotification(characteristic, true);
        Log.d(logTag, "Enabling Notification.");
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(clientConfigUuid);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        writeDescriptorQueued(descriptor);
      }
      // Here the order is reversed, so a data-service characteristic with both write properties
      // ends up with the default, acknowledged write type.
      if ((property3 & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        Log.d(logTag, "Found Write-No-Response characteristic.");
      }
      if ((property3 & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        Log.d(logTag, "Found Write characteristic.");
      }
    }
  }

  /**
   * Writes the descriptor at once only when the queue was empty; otherwise onDescriptorWrite
   * starts it after the ones ahead of it. A refused immediate write is dropped, so the next queued
   * call starts afresh.
   */
  private void writeDescriptorQueued(BluetoothGattDescriptor descriptor) {
    synchronized (pendingDescriptors) {
      pendingDescriptors.add(descriptor);
      if (pendingDescriptors.size() == 1 && !gatt.writeDescriptor(descriptor)) {
        pendingDescriptors.remove(0);
      }
    }
  }

  /**
   * Only requests the disconnect; the handle stays open until it is closed elsewhere.
   */
  private void disconnectGatt() {
    if (gatt != null) {
      try {
        gatt.disconnect();
      } catch (SecurityException se) {
        se.printStackTrace();
        Log.d(logTag, "Security Exception: Don't have permission to disconnect (" + se.getMessage() + ")");
      }
    }
  }

  /**
   * PedScout and any other unlisted model have no service here and get null.
   */
  public static ParcelUuid getServiceParcelUuid(DeviceModel model) {
    switch (model) {
      case iNav:
        return new ParcelUuid(iNavServiceUuid);
      case iNS:
        return new ParcelUuid(iNsServiceUuid);
      case iNX:
        return new ParcelUuid(iNxServiceUuid);
    }
    return null;
  }

  /**
   * Returns a new list each call, in iNav, iNS, iNX order.
   */
  public static ArrayList<UUID> getServiceUuids() {
    ArrayList<UUID> uuids = new ArrayList<>();
    uuids.add(iNavServiceUuid);
    uuids.add(iNsServiceUuid);
    uuids.add(iNxServiceUuid);
    return uuids;
  }

  /**
   * Runs on the thread that beginConnect starts. connectAttemptActive is set first, so the ticking
   * timeout counts this attempt. Below Android M no transport is passed; from M on, the link is
   * requested over LE.
   */
  private void connectGatt2(BluetoothDeviceEntry deviceEntry) {
    connectAttemptActive = true;
    gatt = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
        ? connectDevice.getDevice().connectGatt(context, false, gattCallback)
        : connectDevice.getDevice().connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    if (gatt != null) {
      onBleConnected(deviceEntry);
    } else {
      Log.d(logTag, "mBluetoothGatt was null!");
      changeConnectState2(ConnectStep.Idle);
      connectAttemptActive = false;
    }
  }

  /**
   * Stores the listener, enters Connecting with its 100 ms ticker, keeps the static entry unless
   * the new one names the same device, and opens the link off the calling thread. Does nothing
   * without a listener.
   */
  private void beginConnect(BluetoothDeviceEntry connectDevice, MessageListener messageListener) {
    GattClient.this.messageListener = messageListener;
    if (messageListener != null) {
      Log.d(logTag,
          "About to attempt BLE gatt connection to an " + connectDevice.getConnectionTypeName() + " -- " +
              "Retries left: " + connectRetries);
      changeConnectState2(ConnectStep.Connecting);
      if (GattClient.connectDevice != null && GattClient.connectDevice.getDevice().equals(connectDevice.getDevice())) {
        Log.d(logTag, "Connecting to the same device again!");
      } else {
        GattClient.connectDevice = connectDevice;
      }
      new Thread(() -> connectGatt2(connectDevice)).start();
    }
  }

  /**
   * Arms a single 10 s timeout and starts discovery; onServicesDiscovered then issues the probe
   * reads while in this step.
   */
  private void enterCheckForEncryption() {
    connectStep = ConnectStep.CheckForEncryption;
    Log.d(logTag,
        "Device is not yet bonded, so performing discoverServices before reading from chars.");
    timeoutHandler2.removeCallbacks(connectTimeoutTask);
    timeoutHandler2.postDelayed(connectTimeoutTask, 10_000);
    connectionState = ConnectionState.ATTEMPTING_SERVICE_DISCOVERY;
    discoverServices();
  }

  private void enterConnected() {
    connectStep = ConnectStep.Connected;
  }

  /**
   * The first run of the timeout task comes after 100 ms, and it keeps re-posting while
   * connectAttemptActive holds.
   */
  private void enterConnecting() {
    Log.d(logTag, "Waiting for connection...");
    connectStep = ConnectStep.Connecting;
    timeoutHandler2.removeCallbacks(connectTimeoutTask);
    timeoutHandler2.postDelayed(connectTimeoutTask, 100);
  }

  private void enterIdle() {
    connectStep = ConnectStep.Idle;

  }

  /**
   * Acts only from PreparingCharacteristics, so a delayed iNav login is dropped if reset or a
   * reconnect changed the step in the meantime. DEVICE_READY carries the bytes of the device name,
   * or of "New Button" if the name is null.
   */
  private void enterLogin() {
    if (connectStep != ConnectStep.PreparingCharacteristics) {
      return;
    }
    connectStep = ConnectStep.Login;

    Log.d(logTag, "Going to Login (" + deviceName + ")");
    if (deviceName != null) {
      messageListener.onMessage("DEVICE_READY", deviceName.getBytes());
    } else {
      messageListener.onMessage("DEVICE_READY", "New Button".getBytes());
    }

  }

  /**
   * Cancels the timeout, so no connect timer runs from here on. The discovery started here leads
   * to configureCharacteristics in onServicesDiscovered.
   */
  private void enterPreparing() {
    connectStep = ConnectStep.PreparingCharacteristics;
    Log.d(logTag, "Device is bonded, so performing discoverServices.");
    timeoutHandler2.removeCallbacks(connectTimeoutTask);
    connectionState = ConnectionState.ATTEMPTING_SERVICE_DISCOVERY;
    discoverServices();
  }

  /**
   * Starts no discovery. The step waits for onDeviceBonded, or for the 10 s timeout, which
   * reconnects or reports failure.
   */
  private void enterWaitForBonding() {
    connectStep = ConnectStep.WaitForBonding;
    Log.d(logTag,
        "Device not bonded. Waiting until bonded before moving on (starting connection " +
            "timeout timer)");
    timeoutHandler2.removeCallbacks(connectTimeoutTask);
    timeoutHandler2.postDelayed(connectTimeoutTask, 10_000);
  }

  /**
   * Precondition: pendingChunks is set, as writeBlock does. While writeInFlight, this polls every
   * 40 ms on the send executor. Advancing chunkIndex is left to onCharacteristicWrite.
   */
  private void writeNextChunk() {
    if (writeInFlight) {
      logDebug("Bluetooth is busy sending the previous packet... delaying 40 milliseconds.");
      sendExecutor.schedule(GattClient.this::writeNextChunk,
          40, TimeUnit.MILLISECONDS);
      return;
    }
    // The packet sent is block 0 at chunkIndex; writeBlock and onCharacteristicWrite keep
    // chunkIndex inside that block.
    if (pendingChunks.size() > 0) {
      byte[] chunk = pendingChunks.get(0)[chunkIndex].toBytes();
      writeChar.setValue(chunk);
      boolean sent = gatt.writeCharacteristic(writeChar);

      if (sent) {
        logDebug("--> WriteChunks: " + pendingChunks.size() + " chunks remain | Sending "
            + chunk.length + " bytes");
      } else {
        logDebug("# S: Failed to send packet.");
      }
    }
  }

  /**
   * Besides the base reset, cancels any connect timer. With a link present, it marks the coming
   * disconnect as requested, writes the disable value to the data characteristic's descriptor and
   * disconnects, returning connectStep to Idle.
   */
  @Override
  public void reset() {
    super.reset();
    timeoutHandler2.removeCallbacks(connectTimeoutTask);
    if (gatt != null) {
      disconnectPending = true;
      disableNotifications();
      Log.d(logTag, "disconnect();");
      disconnectGatt();
      connectStep = ConnectStep.Idle;
      Log.d(logTag, "Disconnected and closed BluetoothGatt.");
    }
  }

  /**
   * Returns false without a link or an MLDP characteristic, which is found only for the iNav;
   * otherwise returns whether the stack accepted the write. Replies arrive through the callback
   * set by setResponseCallback.
   */
  public boolean writeMldpData(byte[] data) {
    if (gatt != null && mldpDataChar != null) {
      mldpDataChar.setValue(data);
      if (gatt != null) {
        return gatt.writeCharacteristic(mldpDataChar);
      }
    }
    return false;
  }

  /**
   * Ignored once characteristics preparation has begun. The iNav goes straight to discovery and
   * preparation; other models run the encryption probe again with a fresh 10 s timeout.
   */
  public void onDeviceBonded() {
    Log.d(logTag, "Received DeviceBonded notice from BluetoothLEService.");
    if (connectStep.ordinal() < ConnectStep.PreparingCharacteristics.ordinal()) {
      if (getDeviceModel() == DeviceModel.iNav) {
        changeConnectState2(ConnectStep.PreparingCharacteristics);
      } else {
        changeConnectState2(ConnectStep.CheckForEncryption);
      }
    }
  }

  public boolean isWriteComplete() {
    return writeComplete;
  }

  /**
   * True while a writePacket write awaits its callback; block writes do not set it.
   */
  @Override
  public boolean isSendBlocked() {
    return writeInFlight;
  }

  /**
   * Link progress, tracked apart from connectStep. discoverServices acts only in CONNECTED or
   * ATTEMPTING_SERVICE_DISCOVERY.
   */
  enum ConnectionState {
    DISCONNECTED,
    CONNECTED,
    ATTEMPTING_SERVICE_DISCOVERY,
    SERVICES_DISCOVERED
  }

  /**
   * Declared in connect order. Ordinals are compared, so any new step must keep that order.
   */
  enum ConnectStep {
    Idle,
    Connecting,
    CheckForEncryption,
    WaitForBonding,
    PreparingCharacteristics,
    Login,
    Connected,
  }

  // Reads every readable or notifying characteristic of the data service; a failed read means bonding is needed.
  private void readCharacteristicsForEncryption() {
    // Marks later read callbacks as probe results for onCharacteristicRead.
    encryptionRead = 1;
    UUID serviceUuid = iNavServiceUuid;
    UUID charUuid = iNavCharUuid;

    if (getDeviceModel() == DeviceModel.iNS || getDeviceModel() == DeviceModel.PedScout) {
      serviceUuid = iNsDataServiceUuid;
      charUuid = iNsDataCharUuid;
    } else if (getDeviceModel() == DeviceModel.iNX) {
      serviceUuid = iNxDataServiceUuid;
      charUuid = iNxDataCharUuid;
    }

    BluetoothGattService service = gatt.getService(serviceUuid);
    readChar = service.getCharacteristic(charUuid);

    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
      Log.d(logTag, "Char: " + characteristic.getUuid() + " | Properties: " + characteristic.getProperties()
          + " (0x" + (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) + ")");
      int property = characteristic.getProperties();
      // Characteristics that are neither readable nor notifying are skipped. A notify-only
      // characteristic is still read.
      if ((property & BluetoothGattCharacteristic.PROPERTY_READ) <= 0
          && (property & BluetoothGattCharacteristic.PROPERTY_NOTIFY) <= 0) {
        continue;
      }
      boolean read = gatt.readCharacteristic(characteristic);
      Log.d(logTag, "Read from Characteristic: " + characteristic.getUuid().toString()
          + " | Properties: " + characteristic.getProperties() + " | Success: " + read);
      // A refused read moves the link to WaitForBonding and restarts its 10 s timeout; the loop
      // still issues reads for the remaining characteristics.
      if (!read) {
        changeConnectState2(ConnectStep.WaitForBonding);
      }
    }
  }

  /**
   * Needs a link. Acts only above Lollipop, asking for high priority when boost is set and
   * balanced priority otherwise.
   */
  public void setConnectionPriority(boolean boost) {
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
      if (boost) {
        gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
      } else {
        gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
      }
    }
  }

  /**
   * Must run after discovery. iNS and PedScout use the iNS write characteristic with 180-byte
   * packets, the iNX uses its own, and every other model uses the iNav write characteristic with
   * 20-byte packets. An iNX without its data service is disconnected but still gets the 180 size.
   */
  private void selectWriteCharacteristic() {
    switch (getDeviceModel()) {
      case iNS:
      case PedScout:
        writeChar = gatt.getService(iNsDataServiceUuid).getCharacteristic(iNsWriteCharUuid);
        writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        setMaxPacketSize(180);
        break;
      case iNX: {
        BluetoothGattService service = gatt.getService(iNxDataServiceUuid);
        if (service != null) {
          writeChar = service.getCharacteristic(iNxWriteCharUuid);
          writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
          setMaxPacketSize(180);
          break;
        }
        Log.d(logTag, "Unable to find write characteristic.");
        disconnectGatt();
        setMaxPacketSize(180);
        break;
      }
      default:
        writeChar = gatt.getService(iNavServiceUuid).getCharacteristic(iNavWriteCharUuid);
        setMaxPacketSize(20);
        break;
    }

    if (writeChar != null) {
      Log.d(logTag, String.format(Locale.US, "WriteChar: Properties: %d | Permissions: %d",
          writeChar.getProperties(), writeChar.getPermissions()));
    }
  }

  /**
   * Receives every later MLDP notification until it is replaced; initAndConnect clears it on each
   * reused connect.
   */
  public void setResponseCallback(PayloadTask callback) {
    this.responseCallback = callback;
  }

  public void setWriteComplete(boolean writeComplete) {
    this.writeComplete = writeComplete;
  }

  /**
   * The transmission needs at least one packet; the first only names the log header. Retries reset
   * to 33 and writePacket runs on the send executor after 10 microseconds. Always returns true.
   */
  @Override
  public boolean onTransmissionSent(Transmission2 transmission) {
    currentChunks = transmission.getPackets();
    currentChunkIndex = 0;
    logDebug(" ");
    // The log header names the first packet's group and, for Get, Set and file-stream packets, the
    // command parsed from that packet's data.
    StringBuilder msg = new StringBuilder().append(transmission.getPackets()[0].getGroup().name());
    if (transmission.getPackets()[0].getGroup() == DeviceCommand.Get || transmission.getPackets()[0].getGroup() == DeviceCommand.Set) {
      Protocol.Command command = Protocol.Command.parse(transmission.getPackets()[0].getData(), 0);
      msg.append(" - ").append(command.name());
    } else if (transmission.getPackets()[0].getGroup() == DeviceCommand.FileStreamCommands) {
      FileStreamMessage.Command command = FileStreamMessage.Command.fromCode(transmission.getPackets()
          [0].getData()[0]);
      msg.append(" - ").append(command.name());
    }
    logDebug("**** " + msg + " *************************************");
    sendRetries = 33;
    // The first packet goes out from the send executor, not from the caller's thread.
    sendExecutor.schedule(GattClient.this::writePacket,
        10, TimeUnit.MICROSECONDS);
    return true;
  }

  //Call after connecting to a device before attempting read or write.
  public void discoverServices() {
    // Does nothing without a link or outside those two states. The enter methods set
    // ATTEMPTING_SERVICE_DISCOVERY just before calling it.
    if (gatt != null && (connectionState == ConnectionState.CONNECTED || connectionState == ConnectionState.ATTEMPTING_SERVICE_DISCOVERY)) {
      Log.d(logTag, "Attempting to discover services.");
      gatt.discoverServices();
    }
  }

  /**
   * Replaces any unfinished batch and restarts at its first packet; an empty list sends nothing.
   * If a writePacket write is in flight, writeNextChunk polls until it completes.
   */
  public void writeBlock(ArrayList<Packet[]> chunksBatch) {
    logDebug("Begin writing block.");
    pendingChunks = chunksBatch;
    chunkIndex = 0;
    writeNextChunk();
  }
}
