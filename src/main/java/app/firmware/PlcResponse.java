/*
 * Holds a device's communication settings (active flag, transmit gain byte, receive gain, TMRTTL,
 * channel and a calibrating flag) and converts them to and from raw bytes and readable text.
 * fromBytes parses a received reply, the preset and set methods change fields, and toBytes
 * produces the four-byte form. The transmit gain byte's two nibbles map to dB values; txGainLevel
 * sorts their sum into five levels, and setTxGainLevel writes a byte that falls in the chosen
 * level.
 */
package app.firmware;

import java.text.DecimalFormat;
import java.util.Locale;

public class PlcResponse {
   /**
    * These defaults match setPresetA with the Med transmit gain.
    */
   private boolean active = true;
   private byte txGainByte = 0x20;
   private byte rxGain = 0x06;
   private byte tmrttl = 0x0A;
   private byte channel = 0;
   private boolean calibrating = false;

   /**
    * Indexed by channel, so channel must stay between 0 and 4 for describe; setStandard writes
    * values that line up with these positions.
    */
   public static final String[] channelNames =
         new String[] {
               "Cenelec-A",
               "FCC",
               "ARIB",
               "Option 3",
               "FCC-High"
         };

   /**
    * Indexed by TxGainLevel value, which its toString relies on.
    */
   public static final String[] levelNames =
         new String[] {
               "Minimum",
               "Low",
               "Medium",
               "High",
               "Maximum"
         };

   public static final String[] gainMultipliers =
         new String[] {
               "6x",
               "12x",
               "15x",
               "18x",
         };

   public static final String[] gainScales =
         new String[] {
               "0.1864x",
               "0.375x",
               "0.75x",
               "1.5x",
         };

   /**
    * Upper nibbles 0 to 3 give dB values; any other value returns -1000, which txGainLevel then
    * treats as Min.
    */
   private double upperNibbleDb(byte value) {
      switch(value) {
         case 0: return -14.6;
         case 1: return -8.5;
         case 2: return -2.5;
         case 3: return 3.5;
         default: return -1000;
      }
   }

   /**
    * Lower nibbles 0 to 3 give dB values; any other value adds 0.
    */
   private double lowerNibbleDb(byte value) {
      switch(value) {
         case 0: return 15;
         case 1: return 21;
         case 2: return 23;
         case 3: return 25;
      }
      return 0;
   }

   /**
    * For example, 0x22 gives upper 2 and lower 2, so -2.5 + 23 = 20.5 dB.
    */
   private double txGainDb() {
      byte upper = (byte) ((txGainByte & 0xF0) >> 4);
      byte lower = (byte) (txGainByte & 0x0F);
      return upperNibbleDb(upper) + lowerNibbleDb(lower);
   }

   /**
    * Needs at least five bytes and otherwise returns null; byte 0 equal to 1 means active, and an
    * optional sixth byte of 0 means calibrating.
    */
   public static PlcResponse fromBytes(byte[] data) {
      PlcResponse response = null;
      if ( data.length >= 5 ) {
         response = new PlcResponse();
         response.active = data[0] == 1;
         response.txGainByte = data[1];
         response.rxGain = data[2];
         response.tmrttl = data[3];
         response.channel = data[4];
         if ( data.length >= 6 ) {
            response.calibrating = data[5] == 0;
         }
      }
      return response;
   }

   /**
    * Four bytes without the active flag, in the same order printed after Code in describe.
    */
   public byte[] toBytes() {
      return new byte[]{
            txGainByte,
            rxGain,
            tmrttl,
            channel
      };
   }

   public TxGainLevel txGainLevel() {
      // Rounded to one decimal so that double sums such as -14.6 + 15 compare as exactly 0.4 at
      // the bucket edges.
      double gain = Math.round(txGainDb() * 10) / 10.0;

      // The bytes written by setTxGainLevel land on these edges: 0x00 gives 0.4 (Min), 0x10 6.5
      // (Low), 0x20 12.5 (Med), 0x30 18.5 (Hi), 0x22 20.5 (Max).
      if(gain <= 0.4)
         return TxGainLevel.Min;

      if(gain > 0.4 && gain <= 6.5)
         return TxGainLevel.Low;

      if(gain > 6.5 && gain <= 12.5)
         return TxGainLevel.Med;

      if(gain > 12.5 && gain <= 18.5)
         return TxGainLevel.Hi;

      return TxGainLevel.Max;
   }

   public String describe() {
      String text = "";
      text += "Adv. Comm. Settings:";
      if ( calibrating ) {
         text += " (Calibrating)";
      }
      text += "\r\n";

      String channelLabel = "";
      // Only channels 0 and 1 get a letter; other channels show just their name.
      if ( channel == 0 ) {
         channelLabel = "A ";
      } else if ( channel == 1 )  {
         channelLabel = "B ";
      }

      text += "  Channel: " + channelLabel + "(" +channelNames[channel] + ")\r\n";
      text += "  TXGain: " + txGainLevel() + " (" + new DecimalFormat("#.#").format(txGainDb()) + "dB)\r\n";
      text += "  RXGain: " + rxGain + "dB\r\n";
      text += "  TMRTTL: " + tmrttl + " Min\r\n";
      // With the default values this prints 0x20060A00.
      text += "  Code: " + "0x" + String.format(Locale.US, "%02X%02X%02X%02X\r\n", txGainByte, rxGain, tmrttl, channel);
      return text;
   }

   /**
    * Any channel outside 0 to 4 maps to Cenelec.
    */
   public RegulatoryStandard getStandard() {
      switch (channel) {
         case 0:
            return RegulatoryStandard.Cenelec;
         case 1:
            return RegulatoryStandard.FCC;
         case 2:
            return RegulatoryStandard.Arib;
         case 3:
            return RegulatoryStandard.Option3;
         case 4:
            return RegulatoryStandard.FCCHigh;
         default:
            return RegulatoryStandard.Cenelec;
      }
   }

   public void setPresetA() {
      channel = 0;
      rxGain = 0x06;
      tmrttl = 0x0A;
   }

   public void setPresetB() {
      channel = 1;
      rxGain = 0x09;
      tmrttl = 0x0A;
   }

   /**
    * Preset C selects channel 4 (FCC-High); none of the presets changes the transmit gain.
    */
   public void setPresetC() {
      channel = 4;
      rxGain = 0x09;
      tmrttl = 0x0A;
   }

   public void setTxGainLevel(TxGainLevel val) {
      switch ( val ) {
         case Min:
            txGainByte = 0x00;
            break;
         case Low:
            txGainByte = 0x10;
            break;
         case Med:
            txGainByte = 0x20;
            break;
         case Hi:
            txGainByte = 0x30;
            break;
         case Max:
            txGainByte = 0x22;
            break;
      }
   }

   public void setStandard(RegulatoryStandard standard) {
      switch (standard) {
         case Cenelec:
            channel = 0;
            break;

         case FCC:
            channel = 1;
            break;

         case Arib:
            channel = 2;
            break;

         case Option3:
            channel = 3;
            break;

         case FCCHigh:
            channel = 4;
            break;
      }
   }

   public enum TxGainLevel {
      Min(0),
      Low(1),
      Med(2),
      Hi(3),
      Max(4);

      private final static TxGainLevel[] VALUES = TxGainLevel.values();
      private final int value;

      TxGainLevel(int val) {
         value = val;
      }

      /**
       * Values with no matching level give Med.
       */
      public static TxGainLevel fromValue(int value) {
         for(TxGainLevel item: VALUES) {
            if(item.getValue()==value)
               return item;
         }
         return Med;
      }

      public int getValue() {
         return value;
      }

      public String toString() {
         return levelNames[value];
      }
   }


   public enum RegulatoryStandard {
      Cenelec,
      FCC,
      Arib,
      Option3,
      FCCHigh,
   }



}
