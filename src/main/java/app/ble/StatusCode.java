/*
 * Maps the one-byte result code found in device responses to named outcomes, with
 * UnrecognizedResult as the fallback for any byte that no constant lists.
 */
package app.ble;

public enum StatusCode {
    UnrecognizedResult(0),
    Success(1),
    PlaySoundStopped(2),
    VerificationCodeTimedOut(3),
    VerificationCodeIncorrect(4),
    InvalidAudioFileId(5),
    CommandOutOfOrder(6),
    FileSizeError(7),
    FileSystemError(8),
    FileIntegrityFailed(9),
    InvalidCurrentPassword(10),
    InvalidNewPassword(11),
    Timeout(12),
    LogonFailed(13),
    InvalidTime(14),
    InvalidDate(15),
    InvalidParameterId(16),
    InvalidValue(17),
    InvalidButtonMode(18),
    InvalidTargetMac(19),
    InvalidTimeAndDate(20),
    TimeDateFail(21),
    InvalidSessionId(22),
    LoginSecurityLockout(23),
    InvalidName(30),
    SessionBusy(31),
    InvalidMode(32),
    InvalidSsid(33),
    InvalidPhase(34),
    InvalidRequestingMac(35),
    InvalidFilePath(36),
    SuccessReadEof(37),
    InvalidCalendarFunction(38),
    SetCcuConfigurationFailed(46),
    SetPbsConfigurationFailed(47),
    ReadSaveFailed(48),
    FileAlreadyOpen(49),
    InvalidProvisioningIdent(58),
    NoProvisioningIdentSet(59),
    InvalidLength(60),
    UnknownError(171),
    ProcessCancelled(202),
    SetIntervalsFailed(241),
    FailedToSetTest(242),
    HealthLogError(252),
    OperationFailed(253),
    InvalidCommandId(254),
    CommunicationFailure(255);

    private static final StatusCode[] ALL_VALUES;

    static {
        ALL_VALUES = StatusCode.values();
    }

    /**
     * Stored as a signed byte, so codes from 128 up are negative: UnknownError (171) holds -85 and
     * CommunicationFailure (255) holds -1.
     */
    private final byte code;

    StatusCode(int code) {
        this.code = (byte) code;
    }

    /**
     * Linear search over the cached constants that compares raw bytes, so a response byte 0xAB
     * maps to UnknownError. Gaps such as 24 or 50 return UnrecognizedResult, as does 0 itself.
     */
    public static StatusCode fromCode(byte code) {
        for (var v : ALL_VALUES) {
            if (v.getCode() == code)
                return v;
        }

        return UnrecognizedResult;
    }

    //region Getter Methods

    public byte getCode() {
        return code;
    }

    /**
     * Only Success counts; SuccessReadEof and every other code return false.
     */
    public boolean isSuccess() {
        return this == StatusCode.Success;
    }

    //endregion
}
