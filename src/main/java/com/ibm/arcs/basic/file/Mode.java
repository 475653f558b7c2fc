package com.ibm.arcs.basic.file;

import com.ibm.arcs.basic.Messages;

import java.text.MessageFormat;

/**
 * Unix permission bits held as one int in the range 0 to 07777. The constants below are single-bit
 * masks, so they can be combined with | and tested with &.
 */
public class Mode {

	/*******************************************************************
	 * File mode.
	 * Can be a octal value for Unix.
	 * 
	 * @see Integer#toOctalString(int)
	 */
	private final int mode;
	
	/*******************************************************************
	 * The value of the mode field that corresponds to other execute.
	 * This value is 01 in octal form.
	 */
	public static final int OX = 0X01;
	
	/*******************************************************************
	 * The value of the mode field that corresponds to other write.
	 * This value is 02 in octal form.
	 */
	public static final int OW = 0X02;
	
	/*******************************************************************
	 * The value of the mode field that corresponds to other read.
	 * This value is 04 in octal form.
	 */
	public static final int OR = 0X04;
	
	/*******************************************************************
	 * The value of the mode field that corresponds to group execute.
	 * This value is 010 in octal form.
	 */
	public static final int GX = 0X08;

	/*******************************************************************
	 * The value of the mode field that corresponds to group write.
	 * This value is 020 in octal form.
	 */
	public static final int GW = 0X10;
	
	/*******************************************************************
	 * The value of the mode field that corresponds to group read.
	 * This value is 040 in octal form.
	 */
	public static final int GR = 0X20;

	/*******************************************************************
	 * The value of the mode field that corresponds to user execute.
	 * This value is 0100 in octal form.
	 */
	public static final int UX = 0X40;
	
	/*******************************************************************
	 * The value of the mode field that corresponds to user write.
	 * This value is 0200 in octal form.
	 */
	public static final int UW = 0X80;
	
	/*******************************************************************
	 * The value of the mode field that corresponds to user read.
	 * This value is 0400 in octal form.
	 */
	public static final int UR = 0X100;
	
	/*******************************************************************
	 * The value of the mode field that corresponds to sticky.
	 * This value is 01000 in octal form.
	 */
	public static final int ST = 0X200;
	
	/*******************************************************************
	 * The value of the mode field that corresponds to set gid.
	 * This value is 02000 in octal form.
	 */
	public static final int SG = 0X400;
	
	/*******************************************************************
	 * The value of the mode field that corresponds to set uid.
	 * This value is 04000 in octal form.
	 */
	public static final int SU = 0X800;
	
	/*******************************************************************
	 * Creates a new file mode.
	 * 
	 * @param aMode The file mode (0 to 07777 in octal form).
	 * 
	 * @throws IllegalArgumentException Thrown if mode is not supported.
	 */
	public Mode(final int aMode) {
		//constructor called with octal value
		if(aMode > 07777 || aMode < 0) {
			// The rejected value is shown in octal so it reads like a chmod value.
			throw new IllegalArgumentException(MessageFormat.format(Messages.Mode_InvalidFileModeSpecified, Integer.toOctalString(aMode)));
		}else {
			// Stored as a plain int; octal applies only to how it is written or printed, not to
			// the stored value.
			this.mode = aMode;
		}
	}
	
	/*******************************************************************
	 * Constructs a mode using a string.
	 * The string should be of the form: rwxrwxrwx
	 * Where the corresponding positions are reserved for owner, group,
	 * and others such that position 0,1,2 are the owner's permissions,
	 * 3,4,5 are the group's permissions, and 6,7,8 are the everyone's
	 * permissions.
	 * 
	 * @param aMode The permissions for the owner, group, and other sets.
	 */
	public Mode(final String aMode) {
		// Parses the nine-character text first, so the range check in the int constructor also
		// applies to it.
		this(getMode(aMode));
	}
	
	/*******************************************************************
	 * Gets the the mode value for this object.
	 * Will be in octal form.
	 * 
	 * @return The file mode.
	 */
	public int getMode() {
		return this.mode;
	}
	
	/*******************************************************************
	 * Converts aMode into it's integer representation and is used to
	 * construct the mode field for this object.
	 * 
	 * @param aMode The permissions for the owner, group, and other sets.
	 * 
	 * @return An integer representation of aMode.
	 */
	private static int getMode(final String aMode) {
		// Each accepted character adds a distinct power of two, so += gives the same result as
		// OR-ing the bits.
		int retv = 0;
		final int iLen = 9;
		
		// validate string length
		if(aMode.length() != iLen) {
			throw new IllegalArgumentException(MessageFormat.format(Messages.Mode_InvalidFileModeSpecified, aMode));
		} // end of if aMode.length
		
		// validate string is composed of only allowed letters
		for(int i = 0; i < iLen; i++) {
			// Maps position to bit. Position 0 gives offset 8, bit 0400 (user read); position 8
			// gives offset 0, bit 01 (other execute). The bit depends only on the position, not on
			// which of r, w or x appears there.
			final int offset = iLen - 1 - i;
			switch(aMode.charAt(i)) {
			
			case 'r':// falls through
			case 'w':// falls through
			case 'x':
				// Math.pow returns a double; the compound += narrows it back to int.
				retv += Math.pow(2,offset);
				break;

			case '-':
				break;
				
			case 's':// falls through
			case 't':
				// offset/3 picks the special bit for the triple: offset 6 (user) gives 2^11 =
				// 04000, offset 3 (group) gives 2^10 = 02000, and offset 0 (other) gives 2^9 =
				// 01000. The lowercase forms also set the execute bit at that position.
				retv += Math.pow(2, (offset/3) + iLen);
				retv += Math.pow(2, offset);
				break;
				
			case 'S':
				// Uppercase sets the special bit without the execute bit.
				retv += Math.pow(2, (offset/3) + iLen);
				break;
				
			case 'T':
				// Always the sticky bit 01000, whatever the position. Worked case: "rwsr-x--T"
				// gives 04000 + 01000 + 0750 = 05750.
				retv += Math.pow(2, 9);
				break;

			default:
				throw new IllegalArgumentException(MessageFormat.format(Messages.Mode_InvalidFileModeSpecified, String.valueOf(aMode.charAt(i))));
				
			}
			
		} // end of for i
		
		return retv;
		
	} // end of getMode
	
	/*******************************************************************
	 * Determines if sticky bit is set.
	 * 
	 * @return True if set; false otherwise.
	 */
	public boolean hasStickyBit() {
		// Each flag is a single bit, so any nonzero result means the bit is set; the value is
		// never negative within 07777.
		return (this.mode & Mode.ST) > 0; 
	}
	
	/*******************************************************************
	 * Determines if set gid bit is set.
	 * 
	 * @return True if set; false otherwise.
	 */
	public boolean hasSetGID() {
		return (this.mode & Mode.SG) > 0; 
	}
	
	/*******************************************************************
	 * Determines if set uid bit is set.
	 * 
	 * @return True if set; false otherwise.
	 */
	public boolean hasSetUID() {
		return (this.mode & Mode.SU) > 0; 
	}
	
	/*******************************************************************
	 * Determines if the user read bit is set.
	 * 
	 * @return True if set; false otherwise.
	 */
	public boolean isUserReadable() {
		return (this.mode & Mode.UR) > 0; 
	}
	
	/*******************************************************************
	 * Determines if the user writable bit is set.
	 * 
	 * @return True if set; false otherwise.
	 */
	public boolean isUserWritable() {
		return (this.mode & Mode.UW) > 0; 
	}
	
	/*******************************************************************
	 * Determines if the user executable bit is set.
	 * 
	 * @return True if set; false otherwise.
	 */
	public boolean isUserExecutable() {
		return (this.mode & Mode.UX) > 0; 
	}
	
	/*******************************************************************
	 * Determines if the group read bit is set.
	 * 
	 * @return True if set; false otherwise.
	 */
	public boolean isGroupReadable() {
		return (this.mode & Mode.GR) > 0; 
	}
	
	/*******************************************************************
	 * Determines if the group writable bit is set.
	 * 
	 * @return True if set; false otherwise.
	 */
	public boolean isGroupWritable() {
		return (this.mode & Mode.GW) > 0; 
	}
	
	/*******************************************************************
	 * Determines if the group executable bit is set.
	 * 
	 * @return True if set; false otherwise.
	 */
	public boolean isGroupExecutable() {
		return (this.mode & Mode.GX) > 0; 
	}
	
	/*******************************************************************
	 * Determines if the other read bit is set.
	 * 
	 * @return True if set; false otherwise.
	 */
	public boolean isOtherReadable() {
		return (this.mode & Mode.OR) > 0; 
	}
	
	/*******************************************************************
	 * Determines if the other writable bit is set.
	 * 
	 * @return True if set; false otherwise.
	 */
	public boolean isOtherWritable() {
		return (this.mode & Mode.OW) > 0; 
	}
	
	/*******************************************************************
	 * Determines if the other executable bit is set.
	 * 
	 * @return True if set; false otherwise.
	 */
	public boolean isOtherExecutable() {
		return (this.mode & Mode.OX) > 0; 
	}
	
	/*******************************************************************
	 * Determines if all read bits are set.
	 * 
	 * @return True if set; false otherwise.
	 */
	public boolean isAllReadable() {
		// True only when all three read bits are set; one missing bit makes it false.
		return isUserReadable() && isGroupReadable() && isOtherReadable();
	}
	
	/*******************************************************************
	 * Determines if all writable bits are set.
	 * 
	 * @return True if set; false otherwise.
	 */
	public boolean isAllWritable() {
		return isUserWritable() && isGroupWritable() && isOtherWritable();
	}
	
	/*******************************************************************
	 * Determines if all executable bits are set.
	 * 
	 * @return True if set; false otherwise.
	 */
	public boolean isAllExecutable() {
		return isUserExecutable() && isGroupExecutable() && isOtherExecutable();
	}
	
} // end of Mode
