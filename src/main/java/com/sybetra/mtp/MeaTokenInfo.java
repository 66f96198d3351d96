/*
 * Holds token details read from JSON through the Gson keys, with equality over four fields and a
 * validate check. Unlike the one in MeaProductConfig, this check applies whatever the payment
 * network.
 */
package com.sybetra.mtp;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class MeaTokenInfo extends PaymentNetworkAware {

    @SerializedName("tokenPanSuffix")
    private String tokenPanSuffix;

    @SerializedName("accountPanSuffix")
    private String accountPanSuffix;

    @SerializedName("tokenExpiry")
    private String tokenExpiry;

    @SerializedName("dsrpCapable")
    private Boolean dsrpCapable;

    /**
     * Requires the same runtime class, then compares the four fields with null-safe
     * Objects.equals; hashCode hashes the same four.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || MeaTokenInfo.class != obj.getClass()) {
            return false;
        }
        final MeaTokenInfo other = (MeaTokenInfo) obj;
        return Objects.equals(this.tokenPanSuffix, other.tokenPanSuffix)
                && Objects.equals(this.accountPanSuffix, other.accountPanSuffix)
                && Objects.equals(this.tokenExpiry, other.tokenExpiry)
                && Objects.equals(this.dsrpCapable, other.dsrpCapable);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.tokenPanSuffix, this.accountPanSuffix, this.tokenExpiry, this.dsrpCapable);
    }

    /**
     * Every field is required. TextUtils.isEmpty treats null and an empty string alike, and the
     * first missing field throws, in the order the fields are declared.
     */
    void validate() throws InvalidDataException {
        if (TextUtils.isEmpty(this.tokenPanSuffix)) {
            throw new InvalidDataException("Token PAN suffix is empty");
        }
        if (TextUtils.isEmpty(this.accountPanSuffix)) {
            throw new InvalidDataException("Account PAN suffix is empty");
        }
        if (TextUtils.isEmpty(this.tokenExpiry)) {
            throw new InvalidDataException("Token expiry is empty");
        }
        if (this.dsrpCapable == null) {
            throw new InvalidDataException("DSRP capable is empty");
        }
    }

    /**
     * A missing dsrpCapable reads as false here, although validate rejects it.
     */
    public Boolean getDsrpCapable() {
        return this.dsrpCapable == null ? false : this.dsrpCapable;
    }

    public String getAccountPanSuffix() {
        return this.accountPanSuffix;
    }

    public String getTokenExpiry() {
        return this.tokenExpiry;
    }

    public String getTokenPanSuffix() {
        return this.tokenPanSuffix;
    }
}
