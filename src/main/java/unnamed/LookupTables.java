/*
 * Builds a fixed set of static lookup arrays and three counts once, in the static initializer,
 * then copies their references into the inherited LookupBase fields each time an instance is
 * constructed. Three 65-entry byte arrays go to vertexX, vertexY and vertexZ, three 94-entry short
 * arrays go to faceVertexA to faceVertexC, three more short arrays go to faceUvA to faceUvC, and
 * two byte arrays go to texU and texV. No array is copied, so every instance shares the same
 * arrays. A write through any instance's field, or through the public statics, changes the data
 * seen by all of them.
 */
package unnamed;

/**
 * Adds only a constructor and holds no per-instance state of its own, so all instances are filled
 * from identical data.
 */
public class LookupTables extends LookupBase  {
	 /**
	  * The car mesh: vertex x, y and z, face vertices, face texture indices, texture u and v, and
	  * the sizes, handed to the LookupBase fields of each instance.
	  */
	 public static byte[] firstByteTable;
	 /**
	  * Handed to vertexY. Only index 0 keeps the default zero; every index from 1 to 64 is set.
	  */
	 public static byte[] secondByteTable;
	 /**
	  * Handed to vertexZ. Like the second table, only index 0 is left at zero.
	  */
	 public static byte[] thirdByteTable;
	 /**
	  * Handed to faceVertexA. The three faceVertex tables each hold 94 entries, and their
	  * magnitudes run up to 64, the last valid index of the 65-entry byte tables. Keep all three
	  * the same length when editing, because they are handed over together as a set.
	  */
	 public static short[] firstShortTable;
     /**
      * Handed to faceVertexB; it has the same 94-entry length as the other two face tables.
      */
     public static short[] secondShortTable;
     /**
      * Handed to faceVertexC; it has the same 94-entry length as the other two face tables.
      */
     public static short[] thirdShortTable;
     /**
      * Handed to texU. It is sized at 252 entries, and some indices inside it are never assigned.
      */
     public static byte[] largeByteTable;
     /**
      * Handed to texV. It is built from an array initializer, so its length is simply the number
      * of listed values.
      */
     public static byte[] fourthByteTable;
     /**
      * Handed to faceUvA. Entries here and in the next two tables go up to 251, the last index of
      * largeByteTable.
      */
     public static short[] fourthShortTable;
     public static short[] fifthShortTable;
     public static short[] sixthShortTable;
     /**
      * These three are copied by value into sizeX, sizeY and sizeZ. Unlike the arrays, a later
      * change to these statics does not reach an instance that was already constructed.
      */
     public static int limitOne;
 	 public static int limitTwo;
 	 public static int limitThree;


	static {
/*=======================================================================Init first byte table===================================*/
		byte[] firstTable= new byte[65];
		firstTable[1] =  51;
		firstTable[2] =  56;
		firstTable[3] =  56;
		firstTable[4] =  47;
		firstTable[5] =  49;
		firstTable[6] =  56;
		firstTable[7] =  56;
		firstTable[8] =  46;
		firstTable[9] =  51;
		firstTable[10] =  53;
		firstTable[11] =  53;
		firstTable[12] =  51;
		firstTable[13] =  49;
		firstTable[14] =  52;
		firstTable[15] =  46;

		// Entries 16 to 30 are entries 1 to 15 with the sign flipped; for example, index 1 is 51
		// and index 16 is -51. The second and third tables instead repeat their entries 1 to 15
		// unchanged at 16 to 30. Editing one half without the other breaks this pattern.
		firstTable[16] =  -51;
		firstTable[17] =  -56;
		firstTable[18] =  -56;
		firstTable[19] =  -47;
		firstTable[20] =  -49;
		firstTable[21] =  -56;
		firstTable[22] =  -56;
		firstTable[23] =  -46;
		firstTable[24] =  -51;
		firstTable[25] =  -53;
		firstTable[26] =  -53;
		firstTable[27] =  -51;
		firstTable[28] =  -49;
		firstTable[29] =  -52;
		firstTable[30] =  -46;
		// Indices 31 to 33 hold 38 and 34 to 36 hold -38. From 37 on, values come in groups of
		// equal magnitude and opposite sign, e.g. 56, 56, -56, -56.
		firstTable[31] =  38;
		firstTable[32] =  38;
		firstTable[33] =  38;
		firstTable[34] =  -38;
		firstTable[35] =  -38;
		firstTable[36] =  -38;
		firstTable[37] =  56;

		firstTable[38] =  56;
		firstTable[39] =  -56;
		firstTable[40] =  -56;
		firstTable[41] =  56;
		firstTable[42] =  56;
		firstTable[43] =  -56;
		firstTable[44] =  -56;
		firstTable[45] =  52;
		firstTable[46] =  52;
		firstTable[47] =  -52;
		firstTable[48] =  -52;
		firstTable[49] =  56;
		firstTable[50] =  56;
		firstTable[51] =  -56;
		firstTable[52] =  -56;

		firstTable[55] =  51;
		firstTable[56] =  -51;

		firstTable[60] =  45;

		firstTable[61] =  -45;

		firstTable[63] =  53;
		firstTable[64] =  -53;

		// The local array is filled completely before it is stored in the static field; each table
		// below follows the same fill-then-publish order.
		firstByteTable = firstTable;
/*=======================================================================Init second byte table===================================*/

	byte[] secondTable = new byte[65];
		secondTable[1] = -23;
		secondTable[2] = -28;
		secondTable[3] = -28;
		secondTable[4] = -29;
		secondTable[5] = -29;
		secondTable[6] = -29;
		secondTable[7] = -29;
		secondTable[8] = -27;
		secondTable[9] = 17;
		secondTable[10] = 17;
		secondTable[11] = 17;
		secondTable[12] = 14;
		secondTable[13] = 12;
		secondTable[14] = 10;
		secondTable[15] = 3;
		// Indices 16 to 30 repeat indices 1 to 15 exactly, unlike the first table, where they are
		// negated.
		secondTable[16] = -23;
		secondTable[17] = -28;
		secondTable[18] = -28;
		secondTable[19] = -29;
		secondTable[20] = -29;
		secondTable[21] = -29;
		secondTable[22] = -29;
		secondTable[23] = -27;
		secondTable[24] = 17;
		secondTable[25] = 17;
		secondTable[26] = 17;
		secondTable[27] = 14;
		secondTable[28] = 12;
		secondTable[29] = 10;
		secondTable[30] = 3;
		// Indices 31 to 33 are repeated at 34 to 36. Indices 37 to 44 all hold -36, 45 to 48 hold
		// 31, and 49 to 52 hold -39.
		secondTable[31] = 35;
		secondTable[32] = 39;
		secondTable[33] = 37;
		secondTable[34] = 35;
		secondTable[35] = 39;
		secondTable[36] = 37;
		secondTable[37] = -36;
		secondTable[38] = -36;
		secondTable[39] = -36;
		secondTable[40] = -36;
		secondTable[41] = -36;
		secondTable[42] = -36;
		secondTable[43] = -36;
		secondTable[44] = -36;
		secondTable[45] = 31;
		secondTable[46] = 31;
		secondTable[47] = 31;
		secondTable[48] = 31;
		secondTable[49] = -39;
		secondTable[50] = -39;
		secondTable[51] = -39;
		secondTable[52] = -39;
		secondTable[53] = -23;
		secondTable[54] = 17;
		secondTable[55] = -9;
		secondTable[56] = -9;
		secondTable[57] = -9;
		secondTable[58] = -26;
		secondTable[59] = 1;
		secondTable[60] = -14;
		secondTable[61] = -14;
		secondTable[62] = -14;
		secondTable[63] = 17;
		secondTable[64] = 17;
		secondByteTable =secondTable;

/*=======================================================================Init third byte table===================================*/
	byte[] thirdTable = new byte[65];
		// As with the second table, every index from 1 to 64 is set and only index 0 stays zero.
		thirdTable[1] = 120;
		thirdTable[2] = 94;
		thirdTable[3] = 56;
		thirdTable[4] = 46;
		thirdTable[5] = -47;
		thirdTable[6] = -56;
		thirdTable[7] = -93;
		thirdTable[8] = -119;
		thirdTable[9] = 118;
		thirdTable[10] = 108;
		thirdTable[11] = 95;
		thirdTable[12] = 40;
		thirdTable[13] = -51;
		thirdTable[14] = -82;
		thirdTable[15] = -108;
		// Indices 16 to 30 copy 1 to 15 value for value.
		thirdTable[16] = 120;
		thirdTable[17] = 94;
		thirdTable[18] = 56;
		thirdTable[19] = 46;
		thirdTable[20] = -47;
		thirdTable[21] = -56;
		thirdTable[22] = -93;
		thirdTable[23] = -119;
		thirdTable[24] = 118;
		thirdTable[25] = 108;
		thirdTable[26] = 95;
		thirdTable[27] = 40;
		thirdTable[28] = -51;
		thirdTable[29] = -82;
		thirdTable[30] = -108;
		// Indices 31 to 33 (59, 34, -10) are repeated unchanged at 34 to 36.
		thirdTable[31] = 59;
		thirdTable[32] = 34;
		thirdTable[33] = -10;
		thirdTable[34] = 59;
		thirdTable[35] = 34;
		thirdTable[36] = -10;
		thirdTable[37] = 87;
		thirdTable[38] = -62;
		thirdTable[39] = 87;
		thirdTable[40] = -62;
		thirdTable[41] = 62;
		thirdTable[42] = -87;
		thirdTable[43] = 62;
		thirdTable[44] = -87;
		thirdTable[45] = 115;
		thirdTable[46] = 127;
		thirdTable[47] = 127;
		thirdTable[48] = 115;
		thirdTable[49] = 75;
		thirdTable[50] = -74;
		thirdTable[51] = 75;
		thirdTable[52] = -74;
		thirdTable[53] = 125;
		thirdTable[54] = 121;
		thirdTable[55] = 124;
		thirdTable[56] = 124;
		thirdTable[57] = 127;
		thirdTable[58] = -126;
		thirdTable[59] = -113;
		thirdTable[60] = -120;
		thirdTable[61] = -120;
		thirdTable[62] = -127;
		thirdTable[63] = 126;
		thirdTable[64] = 126;
		thirdByteTable = thirdTable;

/*=======================================================================Init first short table===================================*/

		firstShortTable = new short[] {2,-55,-2,-11,4,11,4,13,13,6,14,7,15,-56,-56,26,-17,18,27,19,28,20,29,-21,22,30,-59,29,14,
											28,33,35,11,25,10,-54,32,11,13,32,26,35,-35,-28,28,33,11,34,17,-17,21,-21,7,-6,3,-2,31,-35,45,
											-45,39,40,41,42,55,-55,53,-53,-54,57,55,-55,9,16,-25,61,-61,62,-62,30,-30,-59,-59,-14,-30,-7,10,
											-10,64,-64,46,46,25,-25};

/*=======================================================================Init second short table===================================*/
	secondShortTable = new short[] {1,-10,10,-3,3,12,12,5,6,13,-7,14,-60,25,-17,-25,-18,19,-26,20,27,21,28,22,23,29,14,30,13,29,-32,
										36,-10,26,9,-25,11,-32,-12,33,-27,34,28,-35,13,36,26,31,-39,43,-40,44
							   ,-42,-42,-41,-41,34,32,46,47,51,52,49,50,1,-53,16,56,56,-56,-57,54,-10,-17,54,
							   23,58,58,8,61,-62,62,60,59,-22,60,63,46,25,48
							   ,63,10,64,47};

/*=======================================================================Init third short table===================================*/
	thirdShortTable = new short[] {-55,-2,-11,-2,12,-3,-13,-4,5,-14,-6,-15,-7,24,-25,-17,-26,27,18,-28,-19,28,-21,-29,-61,-22,-29,
										-59,-28,-14,-35,-33,-25,-11,-54,-10,31,12,-32,-13,35,26,36,27,-33,-28,-34,-11,-43,-18,-44
								   ,-22,-6,38,-2,37,-35,-31,-47,48,-43,-44,-37
								   ,-38,-53,57,-56,-57,24,-54,-54,9,55,56,24,-58,62,-8,60,-62,
								   59,-60,15,15,61,8,-46,45,-48,47,10,
								   45,-47,48};

/*=======================================================================Init large byte table===================================*/
	byte[] largeTable = new byte[252];


	// Indices 1, 14, 29, 133 and 179 are never assigned, so they keep the default 0.
	largeTable[0] = 16;
	largeTable[2] = 69;
	largeTable[3] = 79;
	largeTable[4] = -70;
	largeTable[5] = -59;
	largeTable[6] = -19;
	largeTable[7] = -2;
	largeTable[8] = 3;
	largeTable[9] = 16;
	largeTable[10] = 26;
	largeTable[11] = 82;
	largeTable[12] = -60;
	largeTable[13] = -30;

	largeTable[15] = 3;
	// Entries 17 to 28 repeat entries 2 to 13, except at 22 to 24, where 7, 127 and 111 replace
	// -2, 3 and 16.
	largeTable[16] = 111;
	largeTable[17] = 69;
	largeTable[18] = 79;
	largeTable[19] = -70;
	largeTable[20] = -59;
	largeTable[21] = -19;
	largeTable[22] = 7;
	largeTable[23] = 127;
	largeTable[24] = 111;
	largeTable[25] = 26;
	largeTable[26] = 82;
	largeTable[27] = -60;
	largeTable[28] = -30;

	largeTable[30] = 63;
	largeTable[31] = 19;
	largeTable[32] = 36;
	largeTable[33] = 63;
	largeTable[34] = -69;
	largeTable[35] = -36;
	largeTable[36] = 35;
	largeTable[37] = -55;
	largeTable[38] = 35;
	largeTable[39] = -55;
	largeTable[40] = 62;
	largeTable[41] = -25;
	largeTable[42] = 62;
	largeTable[43] = -25;
	largeTable[44] = 11;
	largeTable[45] = 1;
	largeTable[46] = 1;
	largeTable[47] = 11;
	largeTable[48] = 49;
	largeTable[49] = -39;
	largeTable[50] = 49;
	largeTable[51] = -39;
	largeTable[52] = 26;
	largeTable[53] = -59;
	largeTable[54] = 26;
	largeTable[55] = -59;
	largeTable[56] = 35;
	largeTable[57] = -55;
	largeTable[58] = 35;
	largeTable[59] = -55;

	largeTable[60] = 49;
	largeTable[61] = -39;
	largeTable[62] = 49;
	largeTable[63] = -39;
	largeTable[64] = 124;
	largeTable[65] = -5;
	largeTable[66] = 64;
	largeTable[67] = 64;
	largeTable[68] = 16;
	largeTable[69] = -2;
	largeTable[70] = 5;
	largeTable[71] = 9;
	largeTable[72] = 9;
	largeTable[73] = -124;
	largeTable[74] = 1;
	largeTable[75] = 1;
	largeTable[76] = 111;
	largeTable[77] = 64;
	largeTable[78] = 26;
	largeTable[79] = 26;
	largeTable[80] = 26;
	largeTable[81] = 26;
	largeTable[82] = 26;
	largeTable[83] = 69;
	largeTable[84] = 69;
	largeTable[85] = 69;
	largeTable[86] = 79;
	largeTable[87] = 79;
	largeTable[88] = -70;
	largeTable[89] = -59;
	largeTable[90] = -59;
	largeTable[91] = -59;
	largeTable[92] = -59;
	largeTable[93] = -59;
	largeTable[94] = -19;
	largeTable[95] = -19;
	largeTable[96] = -19;
	largeTable[97] = -19;
	// -128 is the smallest value a byte can hold. Assigning any constant outside -128 to 127 to
	// these byte arrays would not compile without a cast.
	largeTable[98] = -128;
	largeTable[99] = 7;
	largeTable[100] = 15;
	largeTable[101] = 19;
	largeTable[102] = 36;
	largeTable[103] = -69;
	largeTable[104] = 15;
	largeTable[105] = 15;
	largeTable[106] = 15;
	largeTable[107] = 15;
	largeTable[108] = 26;
	largeTable[109] = 26;
	largeTable[110] = -36;
	largeTable[111] = -5;
	largeTable[112] = 26;
	largeTable[113] = 26;
	largeTable[114] = 77;
	largeTable[115] = 114;
	largeTable[116] = 82;
	largeTable[117] = 82;
	largeTable[118] = 82;
	largeTable[119] = 82;
	largeTable[120] = -60;
	largeTable[121] = -60;
	largeTable[122] = -60;
	largeTable[123] = -113;
	largeTable[124] = -60;
	largeTable[125] = -60;
	largeTable[126] = 77;
	largeTable[127] = -30;
	largeTable[128] = -30;
	largeTable[129] = 114;
	largeTable[130] = -113;
	largeTable[131] = 1;
	largeTable[132] = -3;

	largeTable[134] = -64;
	largeTable[135] = 26;
	largeTable[136] = 26;
	largeTable[137] = 26;
	largeTable[138] = 26;
	largeTable[139] = 26;
	largeTable[140] = 26;
	largeTable[141] = 69;
	largeTable[142] = 69;
	largeTable[143] = 69;
	largeTable[144] = 79;
	largeTable[145] = 79;
	largeTable[146] = -70;
	largeTable[147] = -59;
	largeTable[148] = -59;
	largeTable[149] = -59;
	largeTable[150] = -59;
	largeTable[151] = -59;
	largeTable[152] = -59;
	largeTable[153] = -19;
	largeTable[154] = -19;
	largeTable[155] = -19;
	largeTable[156] = -19;
	largeTable[157] = -66;
	largeTable[158] = 15;
	largeTable[159] = 15;
	largeTable[160] = 15;
	largeTable[161] = 15;
	largeTable[162] = 26;
	largeTable[163] = 26;
	largeTable[164] = 26;
	largeTable[165] = 26;
	largeTable[166] = 82;
	largeTable[167] = 82;
	largeTable[168] = 82;
	largeTable[169] = 82;
	largeTable[170] = -60;
	largeTable[171] = -60;
	largeTable[172] = -60;
	largeTable[173] = -60;
	largeTable[174] = -60;
	largeTable[175] = -30;
	largeTable[176] = -30;
	largeTable[177] = -4;
	largeTable[178] = -124;

	largeTable[180] = 92;
	largeTable[181] = 92;
	largeTable[182] = 92;
	largeTable[183] = 92;
	largeTable[184] = -111;
	largeTable[185] = 92;
	largeTable[186] = 92;
	largeTable[187] = 92;
	largeTable[188] = 92;
	largeTable[189] = -111;
	largeTable[190] = 35;
	largeTable[191] = 35;
	largeTable[192] = 35;
	largeTable[193] = 35;
	largeTable[194] = -55;
	largeTable[195] = -55;
	largeTable[196] = -55;
	largeTable[197] = -55;
	largeTable[198] = 35;
	largeTable[199] = 35;
	largeTable[200] = 35;
	largeTable[201] = 35;
	largeTable[202] = -55;
	largeTable[203] = -55;
	largeTable[204] = -55;
	largeTable[205] = -55;
	largeTable[206] = 62;
	largeTable[207] = 62;
	largeTable[208] = -25;
	largeTable[209] = -25;
	largeTable[210] = 62;
	largeTable[211] = 62;
	largeTable[212] = -25;
	largeTable[213] = -25;
	largeTable[214] = 11;
	largeTable[215] = 11;
	largeTable[216] = 11;
	largeTable[217] = 1;
	largeTable[218] = 1;
	largeTable[219] = 1;
	largeTable[220] = 1;
	largeTable[221] = 1;
	largeTable[222] = 1;
	largeTable[223] = 1;
	largeTable[224] = 1;
	largeTable[225] = 11;
	largeTable[226] = 11;
	largeTable[227] = 11;
	largeTable[228] = 49;
	largeTable[229] = 49;
	largeTable[230] = -39;
	largeTable[231] = -39;
	largeTable[232] = 49;
	largeTable[233] = -39;
	largeTable[234] = 26;
	largeTable[235] = -59;
	largeTable[236] = 35;
	largeTable[237] = 35;
	largeTable[238] = -55;
	largeTable[239] = -55;
	largeTable[240] = 35;
	largeTable[241] = 35;
	largeTable[242] = -55;
	largeTable[243] = -55;
	largeTable[244] = 49;
	largeTable[245] = -39;
	largeTable[246] = -64;
	largeTable[247] = 9;
	largeTable[248] = 9;
	largeTable[249] = 1;
	largeTable[250] = 1;
	largeTable[251] = 1;
	// This assignment must come after the last element write, since the block fills a local array
	// first.
	largeByteTable = largeTable;


/*=======================================================================Init fourth Byte table===================================*/
	byte[] fourthTable = new byte[] {-4,-3,-71,-71,-70,-70,-68,-1,4,-52,-125,-123,-119,-115,-106,-51,-4,-71,-71,
			-70,-70,-68,-71,-3,-52,-125,-123,-119,-115,-106,110,4,4,110,2,3,-62,-62,-62,-62,
			-62,-62,-62,-62,115,115,115,115,-57,-57,-57,-57,-71,-70,-71,-70,-62,-62,-62,-62,-57,
			-57,-57,-57,-51,5,-4,-51,-17,-48,106,-87,-87,-1,-123,-123,-17,-17,-71,-71,-71,-71,
			-71,-71,-71,-71,-71,-71,-70,-70,-70,-70,-70,-70,-68,-68,-68,-68,-48,-71,-123,106,
			106,107,-123,-123,-123,-123,-125,-125,106,104,-125,-125,10,11,-123,-123,-123,-123,
			-119,-119,-119,11,-119,-119,99,-115,-115,98,97,54,53,-106,-1,-71,-71,-71,-71,-71,
			-71,-71,-71,-71,-71,-71,-70,-70,-70,-70,-70,-70,-70,-68,-68,-68,-68,-42,-123,-123,
			-123,-123,-125,-125,-125,-125,-123,-123,-123,-123,-119,-119,-119,-119,-119,-115,-115,
			-18,-18,-106,104,104,104,104,107,104,104,104,104,107,-62,-62,-62,-62,-62,-62,-62,
			-62,-62,-62,-62,-62,-62,-62,-62,-62,-62,-62,-62,-62,-62,-62,-62,-62,115,115,115,115,
			115,115,115,115,115,115,115,115,115,115,-57,-57,-57,-57,-57,-57,-71,-70,-62,-62,-62,
			-62,-62,-62,-62,-62,-57,-57,-16,-87,-87,-123,-123,-123};

	// Every entry of this table is written explicitly, so no index relies on the zero default.
	fourthByteTable = fourthTable;
/*=======================================================================Init Fourth short table===================================*/
		fourthShortTable = new short[] {1,68,78,108,3,109,86,120,121,89,127,94,133,76,76,25,136,141,166,144,170,146,28,148,153,29,132,110,
				35,103,123,129,32,101,31,131,180,113,124,183,164,186,187,174,103,123,32,126,137,138,149,150,96,
				92,85,81,114,129,44,214,198,202,207,209,68,68,66,66,67,77,68,68,9,16,101,178,178,246,246,98,98,157,157,35,179,
				97,104,105,75,250,219,220,160,161};

/*=======================================================================Init fifth short table===================================*/
			fifthShortTable = new short[] {0,15,100,2,83,116,117,4,5,122,6,128,71,64,23,158,17,18,163,19,167,20,172,21,22,176,35,111,34,110,115,130,31,
					102,8,101,112,181,119,184,168,33,173,188,34,130,102,114,38,210,39,212,41,208,40,206,126,115,45,221,50,51,48,49,0,66,16,76,76,76,77,
					67,15,23,131,73,134,134,7,178,246,246,177,132,156,247,74,218,159,226,249,107,251,224};

/*=======================================================================Init sixth short table===================================*/
			sixthShortTable = new short[] {68,1,10,79,11,84,12,87,88,13,90,14,95,24,64,135,162,26,142,27,145,171,147,175,72,154,110,132,103,35,129,123,101,
					32,131,31,30,118,182,125,185,165,189,169,123,103,126,32,42,143,43,155,91,37,80,36,129,114,46,47,211,213,190,
					194,66,77,76,77,24,67,67,9,68,76,70,134,246,7,177,246,157,177,69,65,248,99,217,215,225,222,106,216,223,227};

		// These counts are literal constants; none is computed from the length of any table above.
		limitOne = 112;
		limitTwo = 78;
		limitThree = 254;
	}
	/**
	 * Runs only after the static initializer has filled every table, so the fields it reads are
	 * set unless other code has reassigned the public statics.
	 */
	public LookupTables() {
		// The three face tables go to the faceVertex fields in order A, B and C; nothing checks
		// that they have equal length.
		faceVertexA = firstShortTable;
		faceVertexB = secondShortTable;
		faceVertexC = thirdShortTable;
		// The 65-entry byte tables become vertexX, vertexY and vertexZ in the order first, second,
		// third.
		vertexX = firstByteTable;
		vertexY = secondByteTable;
		vertexZ = thirdByteTable;
		// sizeX takes limitOne, sizeY takes limitTwo and sizeZ takes limitThree. Because they are
		// not derived from any array length, resizing a table does not update them.
		sizeX = limitOne;
		sizeY =  limitTwo;
		sizeZ = limitThree;
		// faceUvA to faceUvC receive the fourth to sixth short tables, in that order.
		faceUvA = fourthShortTable;
		faceUvB = fifthShortTable;
		faceUvC = sixthShortTable;
		// texU gets largeByteTable and texV gets fourthByteTable. The order of the static names
		// does not match the order of the fields, so check this pairing before swapping tables.
		texU = largeByteTable;
		texV = fourthByteTable;

	}

}
