package com.talleto.properties;

import com.talleto.craft.CraftCommons;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * Class to encapsulate making a hexadecimal hash code representing 
 * an atom container.  This is used as a label generation method using InChI.
 */
public abstract class HashCode {
    // character array for generating hexadecimal output from byte codes
    private final static char[] hexMap = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    
    /**
     * Calculate the hashCode for a given atom container from its InChI.
     * @param atomContainer the container to perform calculations on
     * @param addImplicitHydrogens passed on to InChI generation
     * @return the hash code, or null if no InChI could be generated
     */
    public static final String calculateForMolecule(IAtomContainer atomContainer, boolean addImplicitHydrogens) throws CDKException {
        // setup the hash code, which is based on the inchi
        MessageDigest messageDigest = null;

        // using SHA1 for the hash code
        try {
            // If no provider supplies SHA1, the check below exits with status 3, ending the whole
            // JVM rather than just this call.
            messageDigest = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
            messageDigest = null;
        }

        // if we can't initialize the message digest, there's no reason to proceed
        if (messageDigest == null) {
            System.err.println("Unable to initialize message digest provider, aborting");
            System.exit(3);
        }
        // and to catch any changes
        CRC32 checksummer = new CRC32();

        // get the inchi
        String inchi = null;
        try {
            inchi = CraftCommons.getInstance().generateInchi(atomContainer, addImplicitHydrogens);
            // A null InChI is retried once after deducing the bond system. If it is still null,
            // the method returns null rather than throwing.
            if (null == inchi) {
                // retry InChI after making sure bond types are set up
                CraftCommons.getInstance().deduceBondSystem(atomContainer);
                inchi = CraftCommons.getInstance().generateInchi(atomContainer, addImplicitHydrogens);
            }
        } catch (Exception e) {
            // Any failure while generating the InChI surfaces as a CDKException.
            throw new CDKException("Could not calculate InChI", e);
        }

        // calculate the hash code and return it
        String hashCode = null;
        if (null != inchi) {
            hashCode = getHashCode(inchi, messageDigest, checksummer);
        }

        return hashCode;
    }

    /**
     * Return the hash code for an InChI
     * @param inchi the InChI string to hash
     * @param md the digest to use
     * @param checksummer the checksum appended to the digest
     * @return hexadecimal digest followed by the hexadecimal checksum
     */
    private static final String getHashCode(String inchi, MessageDigest md, CRC32 checksummer) {
        // try to get it
        byte[] digest = null;
        if (null != md) {
            md.reset();
            try {
                // The character count is passed as the byte count; the two agree for ASCII text
                // such as an InChI.
                md.update(inchi.getBytes("utf-8"), 0, inchi.length());
                digest = md.digest();
            } catch (UnsupportedEncodingException uee) {
                System.err.println("Unsupported encoding exception, using default encoding!");
                uee.printStackTrace();
                // try again with default encoding
                md.update(inchi.getBytes(), 0, inchi.length());
                digest = md.digest();
            }
        }

        // generate the hexadecimal conversion from each byte
        StringBuffer hc = new StringBuffer();
        // A SHA-1 digest is 20 bytes, giving 40 hex characters. Masking before the shift keeps
        // negative bytes in range: byte 0xA7 (-89) gives 0xA0 >> 4 = 10, 'A', then the low nybble
        // 7, '7'.
        for (int i = 0; i < digest.length; i++) {
            // first 4 bits is high nybble for lookup
            int c = (digest[i] & 0xF0) >> 4;
            hc.append(hexMap[c]);

            // last 4 bits is low nybble for lookup
            c = digest[i] & 0x0F;
            hc.append(hexMap[c]);
        }

        // update the checksummer
        checksummer.update(digest);
        // and add the checksum to the StringBuffer, converting to uppercase first
        hc.append(Long.toHexString(checksummer.getValue()).toUpperCase());
        // Reset so the same CRC32 object can be reused by a later call.
        checksummer.reset();
        // and return the hash code
        String rval = hc.toString();
        // clean up and return
        hc.setLength(0);
        return rval;
    }
}
