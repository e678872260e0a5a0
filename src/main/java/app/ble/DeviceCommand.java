/*
 * Maps each device command group to a one-byte wire code and back. Each constant stores its code
 * as a byte. getCode gives that byte for sending. fromCode turns a received byte into a constant
 * by dropping the top bit and scanning the cached constant array, with InvalidCommand as the
 * catch-all. Three nested enums carry second-level codes in the same byte form: file kinds,
 * get/set access and PlcCommands sub-commands.
 */
package app.ble;

/**
 * Command groups sent to the device, each carried as a one-byte code. The codes are not
 * contiguous: 96 and 119 are not used.
 */
public enum DeviceCommand {
    CommandFlush(0),
    GetVersion(1),
    Ping(2),
    GetIpAddress(3),
    GetPbsStateChanges(4),
    StopStateChanges(5),
    SetPbsName(6),
    GetDataCounts(7),
    GetCcuStateChanges(8),
    GetPbsName(9),
    GetConfigData(10),
    SetConfigData(11),
    SaveConfigData(12),
    SetCurrConfigSet(13),
    SetCalendarFunction(14),
    GetCalendarFunction(15),
    GetTimeDate(16),
    Logon(17),
    SetTimeDate(18),
    PlaySound(19),
    SetMaintenanceMode(20),
    GetDstSetting(21),
    SetDstSetting(22),
    GetSdlcData(23),
    GetHostDeviceData(24),
    GetOutputChanPhaseMap(25),
    SetOutputChanPhaseMap(26),
    GetInputChanPhaseMap(27),
    SetInputChanPhaseMap(28),
    RunSelfTest(29),
    SetSelfMemoryTest(30),
    ResetDevice(31),
    GetAvailPhases(32),
    ButtonPush(33),
    FlashLed(34),
    GetHealthLog(35),
    GetWirelessSyncSet(36),
    SetWirelessSyncSet(37),
    GetCabinetPedInterfaceType(38),
    SetCabinetPedInterfaceType(39),
    GetCcuName(40),
    SetCcuName(41),
    GetMaintenanceMode(42),
    ChangePasswordStart(43),
    ChangePasswordEnd(44),
    GetPswChallengeCode(45),
    ResetPassword(46),
    GetDataLoggingIntervals(47),
    SetDataLoggingIntervals(48),
    ClearAllPhaseAssn(49),
    GetPhasePairing(50),
    SetPhasePairing(51),
    SetPreemptionSettings(52),
    GetFileInfo(53),
    GetSerialNumber(54),
    SetSerialNumber(55),
    GetPcbType(56),
    SetPcbType(57),
    GetWifiSsid(58),
    SetWifiSsid(59),
    GetGpinStatus(60),
    GetDataLineStatus(61),
    GetSdlcStatus(62),
    TestFailsafeRelays(63),
    ClearHealthLogData(64),
    FileUploadStart(65),
    GetIntervalSource(66),
    SetIntervalSource(67),
    GetSnmpSettings(68),
    SetSnmpSettings(69),
    GetQuietTime(70),
    SetQuietTime(71),
    GetPlcNetworkInfo(72),
    TurnWifiOnOff(73),
    GetSntpSettings(74),
    SetSntpSettings(75),
    ForceClientLogoff(76),
    GetEthernetConfig(77),
    SetEthernetConfig(78),
    ProductionTestFunction(79),
    GetMicQueue(80),
    RunPlcMacNetworkTest(81),
    GetExtPushPrioMuting(82),
    SetExtPushPrioMuting(83),
    SetForcedVolume(84),
    SetCalendarEventLogging(85),
    GetPlcNetworkAddresses(86),
    PedAppCommands(87),
    FirmwareUploadStart(88),
    FirmwareUpgradeStart(89),
    SetMomentaryCall(90),
    SetLockedCall(91),
    GetLockedCalls(92),
    GetCabinetFlashInterfaceType(93),
    SetCabinetFlashInterfaceType(94),
    A1(95),
    GetFilePosition(97),
    DeleteFile(98),
    GetDirectoryContents(99),
    OpenFile(100),
    SetFilePosition(101),
    FileRead(102),
    FileWrite(103),
    CloseFile(104),
    UsbMscClassNotify(105),
    InternalPreemptionNotification(106),
    GetPiInfo(107),
    ClearPiResetPwd(108),
    ChangePi(109),
    ChangePasswordWithPi(110),
    ResetPasswordWithPi(111),
    PlcCommands(112),
    PpdCommands(113),
    FileStreamCommands(114),
    FileStreamRead(115),
    FileStreamWrite(116),
    Get(117),
    Set(118),
    PreAuthCommands(120),
    BtlePair(121),
    InvalidCommand(122),
    FileUploadComplete(123),
    HealthLogTransferComplete(124),
    NorFormat(125),
    ExplicitStreamComplete(126),
    CommandTimeout(127);

    /**
     * Cached because values() builds a fresh array on every call; fromCode scans this copy
     * instead.
     */
    private static final DeviceCommand[] ALL_COMMANDS = values();
    /**
     * A second name for PedAppCommands; it is the same constant, so comparing with either gives
     * the same result.
     */
    public static final DeviceCommand PED_APP_COMMAND_ALIAS = PedAppCommands;
    /**
     * Every code here is below 128, so the narrowing cast in the constructor keeps each value
     * unchanged and each stored byte is non-negative.
     */
    private final byte code;

    DeviceCommand(int code_int) {
        this.code = (byte) code_int;
    }

    /**
     * Ignores the top bit of the received byte. The unsigned value 0..255 is taken, and 128 is
     * subtracted when it is 128 or more, so 0x82 (130) becomes 2 and maps to Ping, the same as
     * 0x02.
     */
    public static DeviceCommand fromCode(byte code) {
        int ival = code & 255;
        // Codes of 128 and above are mapped back by subtracting 128
        if (ival >= 128) {
            code = (byte) (ival - 128);
        }

        // Linear scan; the codes are unique, so at most one constant matches.
        for (DeviceCommand cmd : ALL_COMMANDS) {
            if (cmd.getCode() == code) {
                return cmd;
            }
        }

        // Reached for the unused codes 96 and 119, and for 224 and 247, which fold onto them.
        return InvalidCommand;
    }

    public byte getCode() {
        return code;
    }

    /**
     * True only for PlcCommands; Transmission uses this to pick the sub-command/status/data split
     * of a reply.
     */
    public boolean isPlcCommand() {
        return this == PlcCommands;
    }

    /**
     * File kinds as byte codes; 12 and 13 are not assigned.
     */
    public enum FileType {
        None(0),
        HealthLogFile(1),
        AudioFileWrite(2),
        ConfigurationFile(3),
        Firmware(4),
        FactoryLog(5),
        Knockdown(6),
        CalendarRead(7),
        CalendarWrite(8),
        AudioRead(9),
        BinHealthLogFile(10),
        PedAppInfoFile(11),
        AnyFileRead(14),
        AnyFileWrite(15);

        private static final FileType[] ALL_VALUES = values();
        private final byte code;

        FileType(int value) {
            this.code = (byte) value;
        }

        public byte getCode() {
            return code;
        }
    }

    public enum AccessType {
        Get(0),
        Set(1),
        /**
         * The int -1 cast to byte stays -1, stored as 0xFF; reading the byte as unsigned would
         * give 255.
         */
        UnknownCommand((byte) -1);

        private static final AccessType[] ALL_VALUES = values();
        private final byte code;

        AccessType(int value) {
            this.code = (byte) value;
        }

        public byte getCode() {
            return code;
        }
    }

    /**
     * Sub-command codes for PlcCommands, 0 to 4, with UnknownCommand stored as byte -1 as in
     * AccessType.
     */
    public enum PlcCommand {
        SetPlcEnable(0),
        GetPlcSettings(1),
        SetPlcSettings(2),
        CalibratePlc(3),
        GetPlcVersion(4),
        UnknownCommand((byte) -1);

        private static final PlcCommand[] ALL_VALUES = values();
        private final byte code;

        PlcCommand(int value) {
            this.code = (byte) value;
        }

        public byte getCode() {
            return code;
        }
    }
}
