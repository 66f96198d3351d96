/*
 * Assembles an MChipEngineProfile from loose byte arrays, enums and flags by wrapping each group
 * of values in an anonymous implementation of the matching data interface. Each with* method
 * captures its arguments in a new object, stores it in a builder field and returns the builder so
 * calls can be chained. Calling a with* method again replaces the earlier section, except
 * withRecords, which appends. The contactless section and the profile returned by buildProfile do
 * not copy builder state: their getters read the builder fields at the moment they are called. So
 * the alternate AID data, records and track data may be supplied before or after
 * withContactlessPaymentData, and any later with* call still shows through a profile that was
 * already built.
 */
package com.sylatix.mchipengine.walletinterface.walletprofile;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AccountType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CvmModel;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ProductType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UcafVersion;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UmdGeneration;

import java.util.ArrayList;
import java.util.List;

public class MchipEngineProfileBuilder {

    /**
     * Top-level sections handed out by buildProfile. Each stays null until its with* method runs,
     * so a profile built without calling withDsrpData returns null from getDsrpProfileData.
     */
    private CommonData mCommonData;
    private ContactlessPaymentData mContactlessPaymentData;
    private DsrpData mDsrpData;
    private QrcData mQrcData;

    /**
     * Records collected by withRecords in call order. The list is created here and never
     * reassigned, so getRecords on the contactless section returns this same live list. It is
     * empty rather than null when no record was added, and changes made through that list reach
     * the builder.
     */
    private List<Record> mRecords = new ArrayList<>();
    /**
     * Sub-sections of the contactless data. Unlike the fields above, the profile does not expose
     * them directly; they are reached only through the getters of mContactlessPaymentData, which
     * read them when called.
     */
    private AlternateContactlessPaymentData mAlternateContactlessPaymentData;
    private TrackConstructionData mTrack1ConstructionData;
    private TrackConstructionData mTrack2ConstructionData;


    /**
     * Stores the account-level values shared by the payment paths. The getters return exactly the
     * references passed here, so the arrays are not copied and later changes the caller makes to
     * them show through the profile.
     */
    public MchipEngineProfileBuilder withCommonProfileData(final byte[] cardCountryCode,
                                                           final byte[] pan,
                                                           final AccountType accountType,
                                                           final ProductType productType,
                                                           final boolean isTransactionIdRequired) {
        // The parameters are final so the anonymous class can capture them. Each getter returns
        // its captured argument, and a null argument comes back as null because nothing is
        // checked.
        mCommonData = new CommonData() {
            @Override
            public byte[] getCardCountryCode() {
                return cardCountryCode;
            }

            @Override
            public byte[] getPan() {
                return pan;
            }

            @Override
            public AccountType getAccountType() {
                return accountType;
            }

            @Override
            public ProductType getProductType() {
                return productType;
            }

            @Override
            public boolean isTransactionIdRequired() {
                return isTransactionIdRequired;
            }
        };
        return this;
    }

    /**
     * Builds the contactless section from the primary-AID values and flags given here. Nothing is
     * validated, and the boolean flags are stored exactly as passed, so flags such as
     * isMagstripeDataValid or isAlternateAidMchipDataValid are not checked against the data
     * actually supplied.
     */
    public MchipEngineProfileBuilder withContactlessPaymentData(final byte[] ppseFci,
                                                                final byte[] gpoResponse,
                                                                final byte[] paymentFci,
                                                                final byte[] cvrMaskAnd,
                                                                final byte[] declineCondition,
                                                                final byte[] declineConditionOnPpms,
                                                                final byte[] aid,
                                                                final byte[] issuerApplicationData,
                                                                final byte[] pinIvCvc3Track2,
                                                                final byte[] cdol1RelatedData,
                                                                final boolean isTransitSupported,
                                                                final boolean isUsAipMaskSupported,
                                                                final boolean isMagstripeDataValid,
                                                                final boolean isPrimaryAidMchipDataValid,
                                                                final boolean isAlternateAidMchipDataValid,
                                                                final UmdGeneration hostUmdConfig,
                                                                final CvmModel cdCvmModel) {

        mContactlessPaymentData = new ContactlessPaymentData() {
            // These four getters read builder fields rather than captured parameters. They return
            // whatever withAlternateContactlessPaymentData, withRecords and the two track methods
            // stored most recently, even if those calls came after this section was created, and
            // each is null until its method runs.
            @Override
            public AlternateContactlessPaymentData getAlternateContactlessPaymentData() {
                return mAlternateContactlessPaymentData;
            }

            // Returns the builder's own list, not a snapshot, so records added by later
            // withRecords calls appear here too.
            @Override
            public List<Record> getRecords() {
                return mRecords;
            }

            @Override
            public TrackConstructionData getTrack1ConstructionData() {
                return mTrack1ConstructionData;
            }

            @Override
            public TrackConstructionData getTrack2ConstructionData() {
                return mTrack2ConstructionData;
            }

            @Override
            public byte[] getPpseFci() {
                return ppseFci;
            }

            @Override
            public byte[] getGpoResponse() {
                return gpoResponse;
            }

            @Override
            public byte[] getPaymentFci() {
                return paymentFci;
            }

            @Override
            public byte[] getCvrMaskAnd() {
                return cvrMaskAnd;
            }

            @Override
            public byte[] getDeclineConditions() {
                return declineCondition;
            }

            @Override
            public byte[] getDeclineConditionsOnPpms() {
                return declineConditionOnPpms;
            }

            @Override
            public byte[] getAid() {
                return aid;
            }

            @Override
            public byte[] getIssuerApplicationData() {
                return issuerApplicationData;
            }

            @Override
            public byte[] getPinIvCvc3Track2() {
                return pinIvCvc3Track2;
            }

            // Returns the array passed as cdol1RelatedData unchanged; no length is computed from
            // it here.
            @Override
            public byte[] getCdol1RelatedDataLength() {
                return cdol1RelatedData;
            }

            @Override
            public boolean isTransitSupported() {
                return isTransitSupported;
            }

            @Override
            public boolean isUsAipMaskSupported() {
                return isUsAipMaskSupported;
            }

            @Override
            public boolean isMagstripeDataValid() {
                return isMagstripeDataValid;
            }

            @Override
            public boolean isPrimaryAidMchipDataValid() {
                return isPrimaryAidMchipDataValid;
            }

            @Override
            public boolean isAlternateAidMchipDataValid() {
                return isAlternateAidMchipDataValid;
            }

            @Override
            public UmdGeneration getHostUmdConfig() {
                return hostUmdConfig;
            }

            @Override
            public CvmModel getCdCvmModel() {
                return cdCvmModel;
            }
        };
        return this;
    }

    /**
     * Replaces any earlier alternate-AID section. The profile reaches it only through
     * getAlternateContactlessPaymentData of the contactless section, so it is visible in a built
     * profile only when withContactlessPaymentData is also called.
     */
    public MchipEngineProfileBuilder withAlternateContactlessPaymentData(
            final byte[] fci,
            final byte[] gpoResponse,
            final byte[] cvrMaskAnd,
            final byte[] declineConditions,
            final byte[] declineConditionsOnPpms,
            final byte[] aid) {
        // The fci argument is exposed as getPaymentFci; the remaining getters return their
        // same-named arguments by reference.
        mAlternateContactlessPaymentData = new AlternateContactlessPaymentData() {
            @Override
            public byte[] getPaymentFci() {
                return fci;
            }

            @Override
            public byte[] getGpoResponse() {
                return gpoResponse;
            }

            @Override
            public byte[] getCvrMaskAnd() {
                return cvrMaskAnd;
            }

            @Override
            public byte[] getDeclineConditions() {
                return declineConditions;
            }

            @Override
            public byte[] getDeclineConditionsOnPpms() {
                return declineConditionsOnPpms;
            }

            @Override
            public byte[] getAid() {
                return aid;
            }
        };
        return this;
    }

    /**
     * Appends one record per call rather than replacing, so three calls give a list of three
     * entries in call order. No check is made for a repeated recordNumber and sfi pair, so two
     * calls with recordNumber 1 and sfi 2 leave two entries with that pair.
     */
    public MchipEngineProfileBuilder withRecords(final byte recordNumber,
                                                 final byte sfi,
                                                 final byte[] recordValue) {

        // Each call wraps its captured values in a new Record, and recordValue is kept by
        // reference.
        mRecords.add(new Record() {
            @Override
            public byte getRecordNumber() {
                return recordNumber;
            }

            @Override
            public byte getSfi() {
                return sfi;
            }

            @Override
            public byte[] getRecordValue() {
                return recordValue;
            }
        });
        return this;
    }

    /**
     * Replaces any earlier track 1 data. The three arrays are stored by reference and reach the
     * profile only through getTrack1ConstructionData of the contactless section.
     */
    public MchipEngineProfileBuilder withTrack1ConstructionData(final byte[] pCvc3,
                                                                final byte[] pUnAtc,
                                                                final byte[] nAtc) {

        mTrack1ConstructionData = new TrackConstructionData() {
            @Override
            public byte[] getPCvc3() {
                return pCvc3;
            }

            @Override
            public byte[] getPUnAtc() {
                return pUnAtc;
            }

            @Override
            public byte[] getNAtc() {
                return nAtc;
            }
        };
        return this;
    }

    /**
     * Works like the track 1 method but fills the separate track 2 field, so the two tracks can be
     * set independently and in either order.
     */
    public MchipEngineProfileBuilder withTrack2ConstructionData(final byte[] pCvc3,
                                                                final byte[] pUnAtc,
                                                                final byte[] nAtc) {

        mTrack2ConstructionData = new TrackConstructionData() {
            @Override
            public byte[] getPCvc3() {
                return pCvc3;
            }

            @Override
            public byte[] getPUnAtc() {
                return pUnAtc;
            }

            @Override
            public byte[] getNAtc() {
                return nAtc;
            }
        };
        return this;
    }

    /**
     * Builds the DSRP section from its own arguments. Values such as issuerApplicationData and
     * cvrMaskAnd are separate from those passed to withContactlessPaymentData, so the two sections
     * may hold different arrays. Calling this method again replaces the previous DSRP section.
     */
    public MchipEngineProfileBuilder withDsrpData(final byte[] issuerApplicationData,
                                                  final byte[] cvrMaskAnd,
                                                  final byte[] expirationDate,
                                                  final byte[] track2EquivalentData,
                                                  final byte[] aip,
                                                  final byte[] panSequenceNumber,
                                                  final byte[] declineConditions,
                                                  final byte[] paymentAccountReference,
                                                  final UmdGeneration hostUmdConfig,
                                                  final UcafVersion ucafVersion,
                                                  final CvmModel cdCvmModel) {
        // Each captured argument maps one-to-one onto a getter. paymentAccountReference comes
        // before hostUmdConfig in the parameter list but is returned by the last getter.
        mDsrpData = new DsrpData() {
            @Override
            public byte[] getIssuerApplicationData() {
                return issuerApplicationData;
            }

            @Override
            public byte[] getCvrMaskAnd() {
                return cvrMaskAnd;
            }

            @Override
            public byte[] getExpirationDate() {
                return expirationDate;
            }

            @Override
            public byte[] getTrack2EquivalentData() {
                return track2EquivalentData;
            }

            @Override
            public byte[] getAip() {
                return aip;
            }

            @Override
            public byte[] getPanSequenceNumber() {
                return panSequenceNumber;
            }

            @Override
            public byte[] getDeclineConditions() {
                return declineConditions;
            }

            @Override
            public UmdGeneration getHostUmdConfig() {
                return hostUmdConfig;
            }

            @Override
            public UcafVersion getUcafVersion() {
                return ucafVersion;
            }

            @Override
            public CvmModel getCdCvmModel() {
                return cdCvmModel;
            }

            @Override
            public byte[] getPaymentAccountReference() {
                return paymentAccountReference;
            }
        };
        return this;
    }

    /**
     * Builds the QR section. Several getters below have names that differ from their parameters,
     * so anyone reordering or renaming the arguments must keep that mapping intact. isQrcDataValid
     * is stored as given and is not checked against the other arguments.
     */
    public MchipEngineProfileBuilder withQrcData(final byte[] qrcAid,
                                                 final byte[] qrcAip,
                                                 final byte[] qrcApplicationLabel,
                                                 final byte[] qrcThirdPartyData,
                                                 final byte[] qrcDeclineConditions,
                                                 final byte[] qrcPanLast4Digits,
                                                 final byte[] qrcApplicationVersionNumber,
                                                 final byte[] qrcLanguagePreference,
                                                 final CvmModel cdCvmModel,
                                                 final UmdGeneration hostUmdConfig,
                                                 final byte[] issuerApplicationData,
                                                 final byte[] issuerUrl,
                                                 final byte[] tokenRequestorId,
                                                 final byte[] qrcDomainIdentifier,
                                                 final byte[] panExpiryDate,
                                                 final byte[] applicationEffectiveDate,
                                                 final byte[] track2EquivalentData,
                                                 final byte[] paymentAccountReference,
                                                 final byte[] panSequenceNumber,
                                                 final boolean isQrcDataValid) {
        mQrcData = new QrcData() {
            @Override
            public byte[] getAid() {
                return qrcAid;
            }

            @Override
            public byte[] getAip() {
                return qrcAip;
            }

            @Override
            public byte[] getApplicationLabel() {
                return qrcApplicationLabel;
            }

            @Override
            public byte[] getThirdPartyData() {
                return qrcThirdPartyData;
            }

            @Override
            public byte[] getDeclineConditions() {
                return qrcDeclineConditions;
            }

            @Override
            public byte[] getLast4DigitsOfPan() {
                return qrcPanLast4Digits;
            }

            @Override
            public byte[] getApplicationVersionNumber() {
                return qrcApplicationVersionNumber;
            }

            // The expiration date returned here comes from the panExpiryDate argument.
            @Override
            public byte[] getExpirationDate() {
                return panExpiryDate;
            }

            @Override
            public byte[] getApplicationEffectiveDate() {
                return applicationEffectiveDate;
            }

            @Override
            public byte[] getLanguagePreference() {
                return qrcLanguagePreference;
            }

            // getCvmModel returns the cdCvmModel argument, and getUmdGeneration below returns
            // hostUmdConfig.
            @Override
            public CvmModel getCvmModel() {
                return cdCvmModel;
            }

            @Override
            public UmdGeneration getUmdGeneration() {
                return hostUmdConfig;
            }

            @Override
            public byte[] getIssuerApplicationData() {
                return issuerApplicationData;
            }

            @Override
            public byte[] getTokenRequestorId() {
                return tokenRequestorId;
            }

            @Override
            public byte[] getDomainIdentifier() {
                return qrcDomainIdentifier;
            }

            @Override
            public byte[] getTrack2EquivalentData() {
                return track2EquivalentData;
            }

            // getPar returns the paymentAccountReference argument.
            @Override
            public byte[] getPar() {
                return paymentAccountReference;
            }

            @Override
            public boolean isQrcDataValid() {
                return isQrcDataValid;
            }

            @Override
            public byte[] getIssuerUrl() {
                return issuerUrl;
            }

            @Override
            public byte[] getPanSequenceNumber() {
                return panSequenceNumber;
            }
        };
        return this;
    }

    /**
     * Returns a view over the builder, not a snapshot: each getter reads the current field.
     * Several calls to buildProfile therefore give profiles that all follow the same builder, and
     * a with* call made after building changes what they return. Sections that were never set come
     * back as null.
     */
    public MChipEngineProfile buildProfile() {
        // Records, track data and alternate AID data have no getter at this level; callers reach
        // them through getContactlessProfileData.
        return new MChipEngineProfile() {
            @Override
            public ContactlessPaymentData getContactlessProfileData() {
                return mContactlessPaymentData;
            }

            @Override
            public DsrpData getDsrpProfileData() {
                return mDsrpData;
            }

            @Override
            public QrcData getQrcProfileData() {
                return mQrcData;
            }

            @Override
            public CommonData getCommonData() {
                return mCommonData;
            }
        };
    }
}
