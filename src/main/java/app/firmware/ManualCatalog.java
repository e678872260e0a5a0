/*
 * Holds a fixed list of the manuals and quick-start guides the app offers.
 */
package app.firmware;

import com.weldelio.eng.polarafieldservice.R;

public class ManualCatalog {

    /**
     * Sixteen entries, each a Session pairing a title string resource with the shared empty
     * description resource and a file name. Session.getThumbnailFile builds its cache thumbnail
     * path by appending a suffix to that name, so changing a file name also changes where its
     * thumbnail is looked up. The last entry's name has no .pdf extension, unlike the others. The
     * array is public and static, so every reader sees the same entries in the order shown.
     */
    public static final Session[] manuals = {
            new Session(R.string.inx_manual,R.string.empty,"350-084_iNX_UserManual_r210701.pdf"),
            new Session(R.string.inx_qsg,R.string.empty,"350-084-01_iNX_QuickStart_r200528.pdf"),

            new Session(R.string.ins3_manual,R.string.empty,"350-078_iNS_iDS_3WSystemManual_r210405.pdf"),

            new Session(R.string.in3_manual,R.string.empty,"350-058_iN3SystemManual_r210405.pdf"),
            new Session(R.string.in3_android_manual,R.string.empty,"350-075_iN3AndroidManual_r210405.pdf"),
            new Session(R.string.ins3_qsg,R.string.empty,"350-078-01_iNS3_QuickStart_r210405.pdf"),
            new Session(R.string.in3_qsg,R.string.empty,"350-058-01_iN3-QuickStartInstall_r200722.pdf"),

            new Session(R.string.ins2_manual,R.string.empty,"350-077_iNS_iDS_2WSystemManual_r210707.pdf"),

            new Session(R.string.in2_manual,R.string.empty,"350-068_iN2SystemManual_r210405.pdf"),
            new Session(R.string.in2_android_manual,R.string.empty,"350-076_iN2AndroidManual_r210405.pdf"),
            new Session(R.string.ins2_iccus2_qsg,R.string.empty,"350-077-01_iNS2_iCCU-S2_QuickStart_r210405.pdf"),
            new Session(R.string.ins2_iccuc2_qsg,R.string.empty,"350-077-02_iNS2_iCCU-C2_QuickStart_r210405.pdf"),
            new Session(R.string.in2_iccus_qsg,R.string.empty,"350-068-01_iN2_iCCU-S_QuickStart_r210201.pdf"),
            new Session(R.string.in2_iccuc_qsg,R.string.empty,"350-068-02_iN2_iCCU-C_QuickStart_r210201.pdf"),

            new Session(R.string.pedapp_manual,R.string.empty,"350-090_PedAppConfigGuide_r210120.pdf"),

            new Session(R.string.led_flash_guide,R.string.empty,"INS_LED_FLASH_GUIDE")
    };

}
