/*
 * Builds an IAB consent record from the user's choices and keeps three results computed in the
 * constructor: a base64 consent string and two bit strings cut from its binary form. The
 * constructor collects the enabled IAB purposes and the enabled vendors into sets, feeds them with
 * timestamps and fixed CMP values into VendorConsentBuilder, and then renders the resulting bytes
 * as a string of ones and zeros. The getters only return these precomputed values.
 */
package com.taltator.addapptr.consent;

import com.taltator.addapptr.consent.tool.consent.VendorConsent;
import com.taltator.addapptr.consent.tool.consent.VendorConsentEncoder;
import com.taltator.addapptr.consent.tool.consent.implementation.v1.VendorConsentBuilder;
import com.taltator.addapptr.module.Logger;

import java.util.HashSet;
import java.util.Set;

public class EncodedIABConsent {

    private static final int CMP_ID = 127;
    private static final int CMP_VERSION = 11;

    private final String parsedPurposes;
    private final String parsedVendors;
    private final String encodedConsentString;

    public String getParsedPurposes() {
        return parsedPurposes;
    }

    public String getParsedVendors() {
        return parsedVendors;
    }

    public String getEncodedConsentString() {
        return encodedConsentString;
    }

    public EncodedIABConsent(int consentScreenId, IABVendorlistProvider.IABConsentData consentData) {
        long createdOn;
        // The last update time is always the current time. The creation time keeps an earlier
        // positive value from consentData, and otherwise falls back to the same current time.
        long lastUpdatedOn = System.currentTimeMillis();
        if (consentData.getConsentCreatedOn() > 0) {
            createdOn = consentData.getConsentCreatedOn();
        } else {
            createdOn = lastUpdatedOn;
        }

        Set<Integer> allowedPurposeIds = new HashSet<>();
        for (Purpose purpose : consentData.getPurposes()) {
            // A purpose counts only when it is both IAB and enabled; the set removes duplicate
            // ids.
            if (purpose.isIAB() && purpose.isEnabled()) {
                allowedPurposeIds.add(purpose.getId());
            }
        }

        Set<Integer> vendorIds = new HashSet<>();
        for (IABVendor vendor : consentData.getVendors()) {
            if (vendor.isEnabled()) {
                vendorIds.add(vendor.getId());
            }
        }

        // Encoding type 0 is paired with withBitField, which receives the set of enabled vendor
        // ids up to getMaxVendorId.
        VendorConsent consent = new VendorConsentBuilder()
                .withConsentRecordCreatedOn(createdOn)
                .withConsentRecordLastUpdatedOn(lastUpdatedOn)
                .withCmpID(CMP_ID)
                .withCmpVersion(CMP_VERSION)
                .withConsentScreenID(consentScreenId)
                .withConsentLanguage(consentData.getConsentLanguage())
                .withVendorListVersion(consentData.getVendorListVersion())
                .withAllowedPurposeIds(allowedPurposeIds)
                .withMaxVendorId(consentData.getMaxVendorId())
                .withVendorEncodingType(0)
                .withBitField(vendorIds)
                .build();

        StringBuilder bytesAsString = convertByteArrayToBinary(consent.toByteArray());
        // Characters 132 to 155 (24 bits) become parsedPurposes. The vendor string starts at
        // character 173 and spans getMaxVendorId characters, so substring throws if the encoded
        // bytes are shorter than that.
        parsedPurposes = bytesAsString.substring(132, 156);
        parsedVendors = bytesAsString.substring(173, 173 + consentData.getMaxVendorId());
        encodedConsentString = VendorConsentEncoder.toBase64String(consent);
        if (Logger.isLoggable(2)) {
            Logger.v(this, "Prepared consent string: \n" + encodedConsentString);
        }
    }

    /**
     * Iterate byte array and convert to binary string of 1 and 0
     */
    private StringBuilder convertByteArrayToBinary(byte[] data) {
        StringBuilder bytesAsString = new StringBuilder();
        for (byte aData : data) {
            for (int mask = 0; mask < 8; mask++) {
                bytesAsString.append((aData & (0x80 >> mask)) == 0 ? 0 : 1);
            }
        }
        return bytesAsString;
    }
}
