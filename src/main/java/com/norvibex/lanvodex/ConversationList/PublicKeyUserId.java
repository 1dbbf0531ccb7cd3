/*
 * Parcelable holder for a user id and that user's Signal device key bundles, so both can travel in
 * Android Parcels. Equality and hashing use only the user id. Each SignalUserDevice writes its
 * ids, serialized keys, signature, registration id and two timestamps in a fixed order, and its
 * private constructor reads them back in that same order, decoding the keys with libsignal. The
 * device CREATOR returns null instead of throwing when a key cannot be decoded.
 */
package com.norvibex.lanvodex.ConversationList;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvibex.lanvodex.billing.Base64DecoderException;

import java.util.ArrayList;
import java.util.List;

import org.whispersystems.libsignal.IdentityKey;
import org.whispersystems.libsignal.InvalidKeyException;
import org.whispersystems.libsignal.ecc.Curve;
import org.whispersystems.libsignal.ecc.ECPublicKey;

/**
 * Public Keys for user
 * User can have one or many devices enabled on account
 */
public class PublicKeyUserId implements Parcelable {

    /**
     * The only field used by equals and hashCode. It must be set before an instance is hashed or
     * compared.
     */
    public String mUserId; //Public Key UserId

    private List<SignalUserDevice> SignalUserDevices = new ArrayList<>();

    public List<SignalUserDevice> getSignalUserDevices() {
        return SignalUserDevices;
    }

    /**
     * Recreates the list if it is null before adding, so adding always succeeds.
     */
    public void addDevice(SignalUserDevice signalUserDevice) {
        if(SignalUserDevices==null)
            SignalUserDevices = new ArrayList<>();
        SignalUserDevices.add(signalUserDevice);
    }


    public PublicKeyUserId(Parcel in) {
        this.mUserId = in.readString();
        if(SignalUserDevices==null)
            SignalUserDevices = new ArrayList<>();
        // readList fills the existing list. A device whose keys fail to decode arrives as a null
        // element, because the device CREATOR returns null in that case.
        in.readList(SignalUserDevices, PublicKeyUserId.class.getClassLoader());
    }

    @Override
    public int hashCode(){
        return mUserId.hashCode();
    }
    /**
     * Overload that compares user ids. The Object version routes here only after an instanceof
     * check, so a null or other type gives false.
     */
    public boolean equals(PublicKeyUserId obj){
        return mUserId.equals(obj.getmUserId());
    }
    @Override
    public boolean equals(Object obj){
        return obj instanceof PublicKeyUserId && equals((PublicKeyUserId) obj);
    }
    public PublicKeyUserId(){}
    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    public String getmUserId() {
        return mUserId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mUserId);
        // The Parcel constructor must read in this same order: the string first, then the list.
        dest.writeList(SignalUserDevices);
    }

    public static final Creator<PublicKeyUserId> CREATOR = new Creator<PublicKeyUserId>() {
        @Override
        public PublicKeyUserId createFromParcel(Parcel source) {
            return new PublicKeyUserId(source);
        }

        @Override
        public PublicKeyUserId[] newArray(int size) {
            return new PublicKeyUserId[size];
        }
    };

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" PublicKeyUserId ");
        sb.append(" mUserId ");
        sb.append(mUserId);
        // Appends each device's toString after the user id.
        for(SignalUserDevice signalUserDevice: SignalUserDevices){
            sb.append(signalUserDevice.toString());
        }
        return sb.toString();

    }

    /*
        Info on one Signal device; a user can have multiple devices
     */
    public static class SignalUserDevice implements Parcelable {

        public int mSignalDeviceId;
        /**
         * The device's long-term identity key, written and read as its serialized bytes.
         */
        public IdentityKey mIdentityKey;

        public int mSignedPreKeyId;
        /**
         * The signed prekey travels as three parts: its id, its public key, and the raw signature
         * bytes.
         */
        public ECPublicKey mPublicKeySignedPreKey;
        public byte[] mSignedPreKeySignature;

        public int mPreKeyId;
        public ECPublicKey mPublicKeyPreKey;

        public int mRegistrationId;

        public long mIncomingAddedTime;
        public long mIncomingModifiedTime;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(" SignalUserDevice ");
            sb.append(" mSignalDeviceId ");
            sb.append(mSignalDeviceId);
            sb.append(" mIdentityKey ");
            sb.append(mIdentityKey);
            sb.append(" mIdSignedPreKey ");
            sb.append(mSignedPreKeyId);
            sb.append(" mPublicKeySignedPreKey ");
            sb.append(mPublicKeySignedPreKey);
            sb.append(" mSignatureSignedPreKey ");
            sb.append(mSignedPreKeySignature);
            sb.append(" mIdPreKey ");
            sb.append(mPreKeyId);
            sb.append(" mPublicKeyPreKey ");
            sb.append(mPublicKeyPreKey);
            sb.append(" mRegistrationId ");
            sb.append(mRegistrationId);
            sb.append(" mIncomingAddedTime");
            sb.append(mIncomingAddedTime);
            sb.append(" mIncomingModifiedTime");
            sb.append(mIncomingModifiedTime);
            return sb.toString();
        }

        public SignalUserDevice(){}

        /**
         * Reads in exactly the order writeToParcel writes: int, bytes, int, bytes, bytes, int,
         * bytes, int, long, long. A change to one side must be made on the other. IdentityKey and
         * Curve.decodePoint parse from offset 0 and throw InvalidKeyException on malformed bytes.
         */
        private SignalUserDevice(Parcel in) throws  InvalidKeyException,  Base64DecoderException {
            this.mSignalDeviceId = in.readInt();
            this.mIdentityKey = new IdentityKey(in.createByteArray(), 0);
            this.mSignedPreKeyId = in.readInt();
            this.mPublicKeySignedPreKey = Curve.decodePoint(in.createByteArray(),0);
            this.mSignedPreKeySignature = in.createByteArray();
            this.mPreKeyId = in.readInt();
            this.mPublicKeyPreKey = Curve.decodePoint(in.createByteArray(),0);
            this.mRegistrationId = in.readInt();
            this.mIncomingAddedTime = in.readLong();
            this.mIncomingModifiedTime = in.readLong();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.mSignalDeviceId);
            // Each key is serialized to bytes, so all three key fields must be non-null when
            // writing.
            dest.writeByteArray(this.mIdentityKey.serialize());
            dest.writeInt(this.mSignedPreKeyId);
            dest.writeByteArray(mPublicKeySignedPreKey.serialize());
            dest.writeByteArray(mSignedPreKeySignature);
            dest.writeInt(mPreKeyId);
            dest.writeByteArray(mPublicKeyPreKey.serialize());
            dest.writeInt(mRegistrationId);
            dest.writeLong(mIncomingAddedTime);
            dest.writeLong(mIncomingModifiedTime);

        }

        public static final Parcelable.Creator<SignalUserDevice> CREATOR = new Parcelable.Creator<SignalUserDevice>(){
            public SignalUserDevice createFromParcel(Parcel in){
                try {
                    return new SignalUserDevice(in);
                }catch(InvalidKeyException | Base64DecoderException ex){
                    return null;
                }
            }
            public SignalUserDevice[] newArray(int size){
                return new SignalUserDevice[size];
            }
        };
    }
}
