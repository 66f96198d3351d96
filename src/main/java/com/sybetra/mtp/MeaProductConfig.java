/*
 * Holds a card product's display and issuer data, read from JSON through the Gson @SerializedName
 * keys, with a check, value equality and getters. The package-private validate enforces required
 * fields only when the inherited payment network is Mastercard. The nested IssuerMobileApp and
 * OpenIssuerMobileAppAndroidIntent carry the data for opening an issuer app. The latter keeps its
 * extra text in encoded form and turns it into an ExtraTextValue each time it is read. The
 * co-brand flag is a boxed Boolean, so a missing JSON key stays distinct from false.
 */
package com.sybetra.mtp;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Card object with close to pictoral rendering of card and its description.
 */
public class MeaProductConfig extends PaymentNetworkAware {

    private static final transient String logTag = "MeaProductConfig";

    @SerializedName("brandLogoAssetId")
    private String brandLogoAssetId;
    /**
     * Boxed so an absent isCoBranded key stays null: validate rejects that null for Mastercard,
     * while getIsCoBranded reports it as false.
     */
    @SerializedName("isCoBranded")
    private Boolean coBranded;
    @SerializedName("coBrandName")
    private String coBrandName;
    @SerializedName("coBrandLogoAssetId")
    private String coBrandLogoAssetId;
    @SerializedName("cardBackgroundAssetId")
    private String cardBackgroundAssetId;
    @SerializedName("cardBackgroundCombinedAssetId")
    private String cardBackgroundCombinedAssetId;
    @SerializedName("foregroundColor")
    private String foregroundColor;
    @SerializedName("issuerName")
    private String issuerName;
    @SerializedName("shortDescription")
    private String shortDescription;
    @SerializedName("longDescription")
    private String longDescription;
    @SerializedName("issuerLogoAssetId")
    private String issuerLogoAssetId;
    @SerializedName("iconAssetId")
    private String iconAssetId;
    @SerializedName("customerServiceUrl")
    private String customerServiceUrl;
    @SerializedName("customerServiceEmail")
    private String customerServiceEmail;
    @SerializedName("customerServicePhoneNumber")
    private String customerServicePhoneNumber;
    /**
     * Nested object that is null when the key is absent; equals compares it through
     * IssuerMobileApp.equals.
     */
    @SerializedName("issuerMobileApp")
    private IssuerMobileApp issuerMobileApp;
    @SerializedName("onlineBankingLoginUrl")
    private String onlineBankingLoginUrl;
    @SerializedName("termsAndConditionsUrl")
    private String termsAndConditionsUrl;
    @SerializedName("privacyPolicyUrl")
    private String privacyPolicyUrl;
    @SerializedName("issuerProductConfigCode")
    private String issuerProductConfigCode;

    /**
     * Requires the exact same runtime class, so an instance of a subclass never equals a
     * MeaProductConfig; it then compares the sixteen fields below with null-safe Objects.equals.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || MeaProductConfig.class != obj.getClass()) {
            return false;
        }
        final MeaProductConfig other = (MeaProductConfig) obj;
        return Objects.equals(this.brandLogoAssetId, other.brandLogoAssetId)
                && Objects.equals(this.coBranded, other.coBranded)
                && Objects.equals(this.coBrandName, other.coBrandName)
                && Objects.equals(this.coBrandLogoAssetId, other.coBrandLogoAssetId)
                && Objects.equals(this.cardBackgroundCombinedAssetId, other.cardBackgroundCombinedAssetId)
                && Objects.equals(this.foregroundColor, other.foregroundColor)
                && Objects.equals(this.issuerName, other.issuerName)
                && Objects.equals(this.shortDescription, other.shortDescription)
                && Objects.equals(this.longDescription, other.longDescription)
                && Objects.equals(this.issuerLogoAssetId, other.issuerLogoAssetId)
                && Objects.equals(this.iconAssetId, other.iconAssetId)
                && Objects.equals(this.customerServiceUrl, other.customerServiceUrl)
                && Objects.equals(this.issuerMobileApp, other.issuerMobileApp)
                && Objects.equals(this.termsAndConditionsUrl, other.termsAndConditionsUrl)
                && Objects.equals(this.privacyPolicyUrl, other.privacyPolicyUrl)
                && Objects.equals(this.issuerProductConfigCode, other.issuerProductConfigCode);
    }

    /**
     * Hashes the same sixteen fields that equals compares, so equal objects get equal hashes; a
     * field added to or removed from one of the two methods must change in the other as well.
     */
    @Override
    public int hashCode() {
        return Objects.hash(this.brandLogoAssetId, this.coBranded, this.coBrandName, this.coBrandLogoAssetId,
                this.cardBackgroundCombinedAssetId, this.foregroundColor, this.issuerName, this.shortDescription,
                this.longDescription, this.issuerLogoAssetId, this.iconAssetId, this.customerServiceUrl,
                this.issuerMobileApp, this.termsAndConditionsUrl, this.privacyPolicyUrl, this.issuerProductConfigCode);
    }

    /**
     * Checks display fields only for Mastercard and returns without checking anything for any
     * other network, null included. The checks run in a fixed order and the first failure throws,
     * so the message names only the first missing field.
     */
    void validate() throws InvalidDataException {
        boolean isMastercard = getPaymentNetwork() == PaymentNetwork.MASTERCARD;
        if (isMastercard) {
            // TextUtils.isEmpty treats null and an empty string alike, so a missing key and an
            // empty value both fail.
            if (TextUtils.isEmpty(this.brandLogoAssetId)) {
                throw new InvalidDataException("Brand logo asset id is empty.");
            }
            // A null flag fails here even though getIsCoBranded would report false. A co-brand
            // name is needed only when the flag is true: coBranded=true with an empty coBrandName
            // throws, while coBranded=false with no name passes.
            if (this.coBranded == null) {
                throw new InvalidDataException("Co-branded flag is null.");
            } else if (this.coBranded && TextUtils.isEmpty(this.coBrandName)) {
                throw new InvalidDataException("Co-brand name is empty.");
            }
            if (TextUtils.isEmpty(this.foregroundColor)) {
                throw new InvalidDataException("Foreground colour is empty.");
            }
            if (TextUtils.isEmpty(this.issuerName)) {
                throw new InvalidDataException("Issuer name is empty.");
            }
            if (TextUtils.isEmpty(this.shortDescription)) {
                throw new InvalidDataException("Product short description is empty.");
            }
            if (TextUtils.isEmpty(this.issuerLogoAssetId)) {
                throw new InvalidDataException("Issuer logo asset id is empty.");
            }
            if (TextUtils.isEmpty(this.iconAssetId)) {
                throw new InvalidDataException("Icon asset id is empty.");
            }
        }
    }

    /**
     * Indicates if the card is a co-branded
     */
    public Boolean getIsCoBranded() {
        // A missing flag reads as false instead of throwing a NullPointerException when it is
        // unboxed.
        return this.coBranded == null ? false : this.coBranded;
    }

    /**
     * Brand logo asset ID
     */
    public String getBrandLogoAssetId() {
        return this.brandLogoAssetId;
    }

    /**
     * Card background image asset ID.
     */
    public String getCardBackgroundAssetId() {
        return this.cardBackgroundAssetId;
    }

    /**
     * Combined card background and brand logo combined image Asset id.
     */
    public String getCardBackgroundCombinedAssetId() {
        return this.cardBackgroundCombinedAssetId;
    }

    /**
     * Co-brand logo asset ID
     */
    public String getCoBrandLogoAssetId() {
        return this.coBrandLogoAssetId;
    }

    /**
     * Co-brand name
     */
    public String getCoBrandName() {
        return this.coBrandName;
    }

    /**
     * Customer Service Email
     */
    public String getCustomerServiceEmail() {
        return this.customerServiceEmail;
    }

    /**
     * Customer Service Phone Number
     */
    public String getCustomerServicePhoneNumber() {
        return this.customerServicePhoneNumber;
    }

    /**
     * Customer Service URL
     */
    public String getCustomerServiceUrl() {
        return this.customerServiceUrl;
    }

    /**
     * Foregroung colour of the card
     */
    public String getForegroundColor() {
        return this.foregroundColor;
    }

    /**
     * Icon asset id
     */
    public String getIconAssetId() {
        return this.iconAssetId;
    }

    /**
     * Issuer logo asset id
     */
    public String getIssuerLogoAssetId() {
        return this.issuerLogoAssetId;
    }

    /**
     * Issuer Mobile App
     */
    public IssuerMobileApp getIssuerMobileApp() {
        return this.issuerMobileApp;
    }

    /**
     * Issuer name
     */
    public String getIssuerName() {
        return this.issuerName;
    }

    /**
     * Issuer product config code
     */
    public String getIssuerProductConfigCode() {
        return this.issuerProductConfigCode;
    }

    /**
     * Product long description
     */
    public String getLongDescription() {
        return this.longDescription;
    }

    /**
     * Online banking URL.
     */
    public String getOnlineBankingLoginUrl() {
        return this.onlineBankingLoginUrl;
    }

    /**
     * Privacy policy URL
     */
    public String getPrivacyPolicyUrl() {
        return this.privacyPolicyUrl;
    }

    /**
     * Product short description
     */
    public String getShortDescription() {
        return this.shortDescription;
    }

    /**
     * Link to Terms and Conditions
     */
    public String getTermsAndConditionsUrl() {
        return this.termsAndConditionsUrl;
    }

    /**
     * Wraps the description of the Android intent for opening the issuer's mobile app; it holds a
     * single nested field.
     */
    public class IssuerMobileApp {

        @SerializedName("openIssuerMobileAppAndroidIntent")
        private OpenIssuerMobileAppAndroidIntent openIssuerMobileAppAndroidIntent;

        /**
         * Same-class check, then a null-safe comparison of the one nested intent object.
         */
        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || IssuerMobileApp.class != obj.getClass()) {
                return false;
            }
            final IssuerMobileApp other = (IssuerMobileApp) obj;
            return Objects.equals(this.openIssuerMobileAppAndroidIntent, other.openIssuerMobileAppAndroidIntent);
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.openIssuerMobileAppAndroidIntent);
        }

        public class OpenIssuerMobileAppAndroidIntent {

            @SerializedName("action")
            private String action;

            @SerializedName("packageName")
            private String packageName;

            /**
             * Kept in encoded form; getExtraTextValue decodes it as Base64 and then parses the
             * UTF-8 text as JSON.
             */
            @SerializedName("extraTextValue")
            private String extraTextValue;

            public OpenIssuerMobileAppAndroidIntent() {
            }

            /**
             * Equal only for the same runtime class with matching action, packageName and raw
             * encoded extraTextValue.
             */
            @Override
            public boolean equals(final Object obj) {
                if (this == obj) {
                    return true;
                }
                if (obj == null || OpenIssuerMobileAppAndroidIntent.class != obj.getClass()) {
                    return false;
                }
                final OpenIssuerMobileAppAndroidIntent other = (OpenIssuerMobileAppAndroidIntent) obj;
                return Objects.equals(this.action, other.action)
                        && Objects.equals(this.packageName, other.packageName)
                        && Objects.equals(this.extraTextValue, other.extraTextValue);
            }

            @Override
            public int hashCode() {
                return Objects.hash(this.action, this.packageName, this.extraTextValue);
            }

            /**
             * Extra text value, in a bundle
             */
            public ExtraTextValue getExtraTextValue() {
                // Decodes on every call and returns a new object, with no caching. It returns null
                // when the field is absent or when decoding or parsing throws one of the two
                // caught exceptions. Any other runtime exception from Base64Utils.decode or Gson
                // propagates to the caller.
                ExtraTextValue extraTextValue = null;
                if (this.extraTextValue != null) {
                    try {
                        final byte[] decoded = Base64Utils.decode(this.extraTextValue);
                        // An explicit UTF-8 charset keeps the parse independent of the platform's
                        // default encoding.
                        final String json = new String(decoded, StandardCharsets.UTF_8);
                        // Gson maps keys by the @SerializedName names in ExtraTextValue: unknown
                        // keys are ignored and missing keys leave their fields null.
                        extraTextValue = new Gson().fromJson(json, ExtraTextValue.class);

                    } catch (final ArrayIndexOutOfBoundsException | JsonSyntaxException ex) {
                        // Malformed extra text value yields null.
                    }
                }
                return extraTextValue;
            }

            /**
             * Action
             */
            public String getAction() {
                return this.action;
            }

            /**
             * Package name
             */
            public String getPackageName() {
                return this.packageName;
            }
        }

        public OpenIssuerMobileAppAndroidIntent getOpenIssuerMobileAppAndroidIntent() {
            return this.openIssuerMobileAppAndroidIntent;
        }
    }


    /**
     * Identifiers parsed from the decoded extraTextValue JSON; each of the four string fields
     * stays null when its key is missing.
     */
    public class ExtraTextValue {

        @SerializedName("paymentAppInstanceId")
        private String paymentAppInstanceId;

        @SerializedName("paymentAppId")
        private String paymentAppId;

        @SerializedName("paymentAppProviderId")
        private String paymentAppProviderId;

        @SerializedName("tokenUniqueReference")
        private String tokenUniqueReference;

        public ExtraTextValue() {
        }

        /**
         * Same-class check, then a null-safe comparison of all four identifiers; the order of the
         * comparisons does not affect the result.
         */
        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || ExtraTextValue.class != obj.getClass()) {
                return false;
            }
            final ExtraTextValue other = (ExtraTextValue) obj;
            return Objects.equals(this.paymentAppProviderId, other.paymentAppProviderId)
                    && Objects.equals(this.paymentAppId, other.paymentAppId)
                    && Objects.equals(this.paymentAppInstanceId, other.paymentAppInstanceId)
                    && Objects.equals(this.tokenUniqueReference, other.tokenUniqueReference);
        }

        /**
         * Hashes the same four fields that equals compares, keeping the two consistent.
         */
        @Override
        public int hashCode() {
            return Objects.hash(this.paymentAppProviderId, this.paymentAppId, this.paymentAppInstanceId, this.tokenUniqueReference);
        }

        public String getPaymentAppId() {
            return this.paymentAppId;
        }

        public String getPaymentAppInstanceId() {
            return this.paymentAppInstanceId;
        }

        public String getPaymentAppProviderId() {
            return this.paymentAppProviderId;
        }

        public String getTokenUniqueReference() {
            return this.tokenUniqueReference;
        }
    }
}
