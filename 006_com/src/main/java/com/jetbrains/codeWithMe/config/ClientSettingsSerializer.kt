/*
 * Holds a hand-written kotlinx.serialization serializer for ClientSettings whose serial names are
 * stored encoded and decoded on demand. The init block first splits two encoded blobs into chunks
 * in strings, then builds the 17-element descriptor by calling RegularStringGenerator for each
 * name, which decodes one chunk into cache. deserialize reads the elements either in order or by
 * index, records each one read in a bit mask, and hands the mask and values to the ClientSettings
 * constructor. serialize only opens the structure and delegates the writing to ClientSettings.
 */
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.codeWithMe.config

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

 /**
  * Acts as the GeneratedSerializer, so the descriptor built below can ask it for its child
  * serializers.
  */
 object ClientSettingsSerializer: kotlinx.serialization.internal.GeneratedSerializer<ClientSettings> {
 	/**
 	 * Assigned once at the end of init, after strings and cache exist, because building it calls
 	 * RegularStringGenerator.
 	 */
 	override val descriptor: kotlinx.serialization.descriptors.SerialDescriptor 
 	/**
 	 * Encoded chunks split out by init, one per slot; RegularStringGenerator selects one by its
 	 * computed index.
 	 */
 	private lateinit var strings:Array<String?>
 	/**
 	 * Decoded strings, one per slot of strings; a slot stays null until its first lookup.
 	 */
 	private lateinit var cache:Array<String?>
 	
 	init {
 		// Every generator call passes seed.toInt(), which keeps only the low 32 bits of this Long.
 		val seed:Long = 46329698293681
 		// Holds up to 21 chunks; the two blobs together must not split into more, or the store
 		// below overflows.
 		val string__: Array<String?> = arrayOfNulls<String>(21)
 		var file = ""
 		var n= 0
 		// Length of the blob being split; chunk reading continues only while the cursor stays
 		// below it.
 		var 	msgrand =file.length
 		// Length of the first chunk of the first blob; later lengths come from the blob itself.
 		var rand = 7
 		// Starts at -1 so the k++ at the top of the loop reads from index 0.
 		var k=-1
 		// the first blob is decoded with key 99, the second one with key 109
 		var key = 99
 		// Marks that the second blob is being split, so the next end of blob stops the loop
 		// instead of switching again.
 		var secondBlob = false
 		while(true) {
 			k++
 			val v=file.substring(k, k+rand)
 			val chrs = v.toCharArray()
 			// Each char is XORed with the blob key XORed with a 7-entry pattern chosen by its
 			// position in the chunk, so the pattern restarts with every chunk.
 			for(i in chrs.indices)chrs[i]=(chrs[i].code xor(key xor when (i%7) {0 -> 120
 				1 -> 65
 				2 -> 43
 				3 -> 127
 				4 -> 100
 				5 -> 47
 				else -> 42
 			} )).toChar()
 			// Interned so equal chunks share one String instance.
 			val chunk = (String(chrs)).intern()
 			string__[n++]= chunk
 			k=k + rand
 			// After a chunk, k points at a length char; for example the first chunk covers 0..6, k
 			// becomes 7, rand takes the code of char 7, and the k++ on the next pass starts the
 			// chunk at 8.
 			if(k<msgrand){
 				rand=file[k].code
 				continue
 			}
 			// Reached when a chunk ends at or past the end of the blob; the first time, state is
 			// reset for the second blob, with a first chunk length of 10 and key 109.
 			if (secondBlob) break
 			file= ""
 			msgrand=file.length
 			rand =10
 			k = -1
 			key = 109
 			secondBlob = true
 		}
 		// Must run before the descriptor is built, since RegularStringGenerator reads strings and
 		// cache and they are lateinit.
 		strings=string__
 		cache=arrayOfNulls(21)
 		// The third argument is the element count, 17, matching childSerializers and the 0x1FFFF
 		// mask in deserialize.
 		descriptor = PluginGeneratedSerialDescriptor(RegularStringGenerator(-113899830-14708,113899830+13953,seed.toInt()), this, 17).apply {
 		// The second argument marks the element optional; elements 0, 1, 2, 5 and 6 are added as
 		// required, the rest as optional.
 		addElement(RegularStringGenerator(-113899830-14713,113899830+6056,seed.toInt()), false)
 		addElement(RegularStringGenerator(-113899830-14714,-113899830-4021,seed.toInt()), false)
 		addElement(RegularStringGenerator(-113899830-14711,113899830+27239,seed.toInt()), false)
 		addElement(RegularStringGenerator(-113899830-14712,113899830+21274,seed.toInt()), true)
 		addElement(RegularStringGenerator(-113899830-14701,-113899830-23118,seed.toInt()), true)
 		addElement(RegularStringGenerator(-113899830-14702,-113899830-29471,seed.toInt()), false)
 		addElement(RegularStringGenerator(-113899830-14699,113899830+28975,seed.toInt()), false)
 		addElement(RegularStringGenerator(-113899830-14700,113899830+3810,seed.toInt()), true)
 		addElement(RegularStringGenerator(-113899830-14705,-113899830-21484,seed.toInt()), true)
 		addElement(RegularStringGenerator(-113899830-14706,113899830+12653,seed.toInt()), true)
 		addElement(RegularStringGenerator(-113899830-14703,-113899830-4173,seed.toInt()), true)
 		addElement(RegularStringGenerator(-113899830-14704,113899830+4561,seed.toInt()), true)
 		addElement(RegularStringGenerator(-113899830-14725,-113899830-27158,seed.toInt()), true)
 		addElement(RegularStringGenerator(-113899830-14726,113899830+25213,seed.toInt()), true)
 		addElement(RegularStringGenerator(-113899830-14723,-113899830-16745,seed.toInt()), true)
 		addElement(RegularStringGenerator(-113899830-14724,-113899830-26226,seed.toInt()), true)
 		addElement(RegularStringGenerator(-113899830-14729,113899830+22476,seed.toInt()), true)
 		}

 	} 
/**
 * The order must match the element indexes used in deserialize; for example entry 8 is the
 * nullable list read at index 8.
 */
override fun childSerializers(): Array<kotlinx.serialization.KSerializer<*>> = arrayOf( 
		kotlinx.serialization.internal.StringSerializer, 
		kotlinx.serialization.internal.StringSerializer, 
		Endpoint.serializer(), 
		kotlinx.serialization.internal.StringSerializer.nullable, 
		kotlinx.serialization.internal.StringSerializer.nullable, 
		com.jetbrains.codeWithMe.config.FeatureFlagsSerializer, 
		com.jetbrains.codeWithMe.config.FeatureFlagsSerializer, 
		kotlinx.serialization.internal.BooleanSerializer, 
		kotlinx.serialization.internal.ArrayListSerializer(com.jetbrains.codeWithMe.config.FeatureFlagsSerializer).nullable, 
		com.jetbrains.codeWithMe.config.FeatureFlagsSerializer.nullable, 
		com.jetbrains.codeWithMe.config.PresenceSerializer.nullable, 
		kotlinx.serialization.internal.LinkedHashSetSerializer(AccessRole.serializer()).nullable, 
		kotlinx.serialization.internal.BooleanSerializer.nullable, 
		kotlinx.serialization.internal.StringSerializer.nullable, 
		kotlinx.serialization.internal.LinkedHashMapSerializer(kotlinx.serialization.internal.StringSerializer, kotlinx.serialization.internal.StringSerializer).nullable, 
		kotlinx.serialization.internal.StringSerializer.nullable, 
		kotlinx.serialization.internal.BooleanSerializer.nullable  
 	) 

/**
 * Rebuilds a ClientSettings by reading up to 17 elements between beginStructure and endStructure.
 */
override fun deserialize(decoder: kotlinx.serialization.encoding.Decoder): ClientSettings {
		val local0:kotlinx.serialization.encoding.CompositeDecoder = decoder.beginStructure(descriptor);
		// bit mask of the elements that were read
		var seen: Int = 0;
		// Each value stays null, or false for the Boolean, unless its element is read; the
		// constructor receives whatever is left here.
		var klocal2h: String? = null;
		var klocal3h: String? = null;
		var klocal4h: Endpoint? = null;
		var klocal5h: String? = null;
		var klocal6h: String? = null;
		var klocal7h: ControlFlags? = null;
		var klocal8h: ControlFlags? = null;
		var klocal9h: Boolean = false;
		var klocal10h: List<ControlFlags>? = null;
		var klocal11h: ControlFlags? = null;
		var klocal12h: Presence? = null;
		var klocal14h: Set<AccessRole>? = null;
		var klocal16h: Boolean? = null;
		var klocal18h: String? = null;
		var klocal20h: Map<String, String>? = null;
		var klocal22h: String? = null;
		var klocal24h: Boolean? = null;
		// A decoder that reports sequential decoding supplies every element in index order, so all
		// 17 are read without asking for indexes.
		if (local0.decodeSequentially()) {
			klocal2h = local0.decodeStringElement(descriptor, 0);
			klocal3h = local0.decodeStringElement(descriptor, 1);
			klocal4h = local0.decodeSerializableElement<Endpoint>(descriptor, 2, Endpoint.serializer(), klocal4h);
			klocal5h = local0.decodeNullableSerializableElement<String>(descriptor, 3, kotlinx.serialization.internal.StringSerializer, klocal5h);
			klocal6h = local0.decodeNullableSerializableElement<String>(descriptor, 4, kotlinx.serialization.internal.StringSerializer, klocal6h);
			klocal7h = local0.decodeSerializableElement<ControlFlags>(descriptor, 5, com.jetbrains.codeWithMe.config.FeatureFlagsSerializer, klocal7h);
			klocal8h = local0.decodeSerializableElement<ControlFlags>(descriptor, 6, com.jetbrains.codeWithMe.config.FeatureFlagsSerializer, klocal8h);
			klocal9h = local0.decodeBooleanElement(descriptor, 7);
			klocal10h = local0.decodeNullableSerializableElement<List<ControlFlags>>(descriptor, 8, kotlinx.serialization.internal.ArrayListSerializer(com.jetbrains.codeWithMe.config.FeatureFlagsSerializer), klocal10h);
			klocal11h = local0.decodeNullableSerializableElement<ControlFlags>(descriptor, 9, com.jetbrains.codeWithMe.config.FeatureFlagsSerializer, klocal11h);
			klocal12h = local0.decodeNullableSerializableElement<Presence>(descriptor, 10, com.jetbrains.codeWithMe.config.PresenceSerializer, klocal12h);
			klocal14h = local0.decodeNullableSerializableElement<Set<AccessRole>>(descriptor, 11, kotlinx.serialization.internal.LinkedHashSetSerializer(AccessRole.serializer()), klocal14h);
			klocal16h = local0.decodeNullableSerializableElement<Boolean>(descriptor, 12, kotlinx.serialization.internal.BooleanSerializer, klocal16h);
			klocal18h = local0.decodeNullableSerializableElement<String>(descriptor, 13, kotlinx.serialization.internal.StringSerializer, klocal18h);
			klocal20h = local0.decodeNullableSerializableElement<Map<String, String>>(descriptor, 14, kotlinx.serialization.internal.LinkedHashMapSerializer(kotlinx.serialization.internal.StringSerializer, kotlinx.serialization.internal.StringSerializer), klocal20h);
			klocal22h = local0.decodeNullableSerializableElement<String>(descriptor, 15, kotlinx.serialization.internal.StringSerializer, klocal22h);
			klocal24h = local0.decodeNullableSerializableElement<Boolean>(descriptor, 16, kotlinx.serialization.internal.BooleanSerializer, klocal24h);
			// 0x1FFFF has the low 17 bits set, marking every element as read.
			seen = seen or 0x1FFFF;
		} else {
			// Otherwise the decoder names each element's index until DECODE_DONE; elements never
			// named keep their initial values and clear bits.
			while(true) {
				val local26:Int = local0.decodeElementIndex(descriptor);
				when (local26)
				{
					kotlinx.serialization.encoding.CompositeDecoder.DECODE_DONE -> break
					// Each branch sets bit 1 shl index; for example index 10 sets 0x400. A
					// repeated index overwrites the earlier value.
					0 -> { klocal2h = local0.decodeStringElement(descriptor, 0); seen = seen or 0x1 }
					1 -> { klocal3h = local0.decodeStringElement(descriptor, 1); seen = seen or 0x2 }
					2 -> { klocal4h = local0.decodeSerializableElement<Endpoint>(descriptor, 2, Endpoint.serializer(), klocal4h); seen = seen or 0x4 }
					3 -> { klocal5h = local0.decodeNullableSerializableElement<String>(descriptor, 3, kotlinx.serialization.internal.StringSerializer, klocal5h); seen = seen or 0x8 }
					4 -> { klocal6h = local0.decodeNullableSerializableElement<String>(descriptor, 4, kotlinx.serialization.internal.StringSerializer, klocal6h); seen = seen or 0x10 }
					5 -> { klocal7h = local0.decodeSerializableElement<ControlFlags>(descriptor, 5, com.jetbrains.codeWithMe.config.FeatureFlagsSerializer, klocal7h); seen = seen or 0x20 }
					6 -> { klocal8h = local0.decodeSerializableElement<ControlFlags>(descriptor, 6, com.jetbrains.codeWithMe.config.FeatureFlagsSerializer, klocal8h); seen = seen or 0x40 }
					7 -> { klocal9h = local0.decodeBooleanElement(descriptor, 7); seen = seen or 0x80 }
					8 -> { klocal10h = local0.decodeNullableSerializableElement<List<ControlFlags>>(descriptor, 8, kotlinx.serialization.internal.ArrayListSerializer(com.jetbrains.codeWithMe.config.FeatureFlagsSerializer), klocal10h); seen = seen or 0x100 }
					9 -> { klocal11h = local0.decodeNullableSerializableElement<ControlFlags>(descriptor, 9, com.jetbrains.codeWithMe.config.FeatureFlagsSerializer, klocal11h); seen = seen or 0x200 }
					10 -> { klocal12h = local0.decodeNullableSerializableElement<Presence>(descriptor, 10, com.jetbrains.codeWithMe.config.PresenceSerializer, klocal12h); seen = seen or 0x400 }
					11 -> { klocal14h = local0.decodeNullableSerializableElement<Set<AccessRole>>(descriptor, 11, kotlinx.serialization.internal.LinkedHashSetSerializer(AccessRole.serializer()), klocal14h); seen = seen or 0x800 }
					12 -> { klocal16h = local0.decodeNullableSerializableElement<Boolean>(descriptor, 12, kotlinx.serialization.internal.BooleanSerializer, klocal16h); seen = seen or 0x1000 }
					13 -> { klocal18h = local0.decodeNullableSerializableElement<String>(descriptor, 13, kotlinx.serialization.internal.StringSerializer, klocal18h); seen = seen or 0x2000 }
					14 -> { klocal20h = local0.decodeNullableSerializableElement<Map<String, String>>(descriptor, 14, kotlinx.serialization.internal.LinkedHashMapSerializer(kotlinx.serialization.internal.StringSerializer, kotlinx.serialization.internal.StringSerializer), klocal20h); seen = seen or 0x4000 }
					15 -> { klocal22h = local0.decodeNullableSerializableElement<String>(descriptor, 15, kotlinx.serialization.internal.StringSerializer, klocal22h); seen = seen or 0x8000 }
					16 -> { klocal24h = local0.decodeNullableSerializableElement<Boolean>(descriptor, 16, kotlinx.serialization.internal.BooleanSerializer, klocal24h); seen = seen or 0x10000 }
					else -> throw kotlinx.serialization.UnknownFieldException(local26)
				}
			}
		}
		// Closes the structure opened above, once the loop has ended or all elements have been
		// read in order.
		local0.endStructure(descriptor);
		// The mask goes first so the constructor can see which elements were present; the trailing
		// null fills its last parameter.
		return ClientSettings(seen, klocal2h, klocal3h, klocal4h, klocal5h, klocal6h, klocal7h, klocal8h, klocal9h, klocal10h, klocal11h, klocal12h, klocal14h, klocal16h, klocal18h, klocal20h, klocal22h, klocal24h, null);
	}

 /**
  * Writing is delegated to ClientSettings between beginStructure and endStructure, so the element
  * layout comes from that generated method.
  */
 override fun serialize(encoder: kotlinx.serialization.encoding.Encoder, value: ClientSettings) { 
		val local0:kotlinx.serialization.encoding.CompositeEncoder = encoder.beginStructure(descriptor);
		ClientSettings.`write$Self`(value, local0, descriptor);
		local0.endStructure(descriptor);
	} 


	// Decodes the stored string selected by index and seed, caching the result.
	private fun RegularStringGenerator (index:Int,data:Int,seed:Int):String{
		// Infix calls group left to right, so this is ((index xor seed) xor 0x5ae4) and 0xFFFF;
		// the result must fall in 0..20, or the array reads throw.
		val index2: Int = index xor seed xor 0x5ae4 and 0xFFFF
		// Decoding runs only on the first call for a slot; later calls return the cached string
		// whatever data they pass.
		if(cache[index2]==null){
			val chars=strings[index2]!!.toCharArray()
			// The low byte of the first encoded char selects a byte from the table; a slot whose
			// chunk is null or empty fails here.
			val prm = when (chars[0].code and 0xFF){
				0 -> 74; 1 -> 205; 2 -> 101; 3 -> 105; 4 -> 243; 5 -> 120; 6 -> 127; 7 -> 117
				8 -> 158; 9 -> 128; 10 -> 53; 11 -> 45; 12 -> 175; 13 -> 110; 14 -> 121; 15 -> 56
				16 -> 249; 17 -> 141; 18 -> 34; 19 -> 176; 20 -> 26; 21 -> 148; 22 -> 43; 23 -> 207
				24 -> 221; 25 -> 139; 26 -> 245; 27 -> 36; 28 -> 225; 29 -> 89; 30 -> 93; 31 -> 9
				32 -> 253; 33 -> 12; 34 -> 167; 35 -> 208; 36 -> 5; 37 -> 203; 38 -> 77; 39 -> 180
				40 -> 125; 41 -> 15; 42 -> 146; 43 -> 218; 44 -> 188; 45 -> 239; 46 -> 3; 47 -> 192
				48 -> 227; 49 -> 235; 50 -> 250; 51 -> 160; 52 -> 137; 53 -> 178; 54 -> 33; 55 -> 11
				56 -> 199; 57 -> 67; 58 -> 143; 59 -> 201; 60 -> 172; 61 -> 71; 62 -> 22; 63 -> 107
				64 -> 50; 65 -> 70; 66 -> 209; 67 -> 54; 68 -> 31; 69 -> 206; 70 -> 142; 71 -> 170
				72 -> 212; 73 -> 35; 74 -> 244; 75 -> 44; 76 -> 42; 77 -> 62; 78 -> 210; 79 -> 247
				80 -> 113; 81 -> 38; 82 -> 32; 83 -> 51; 84 -> 186; 85 -> 4; 86 -> 171; 87 -> 155
				88 -> 230; 89 -> 14; 90 -> 151; 91 -> 18; 92 -> 129; 93 -> 163; 94 -> 29; 95 -> 73
				96 -> 69; 97 -> 147; 98 -> 106; 99 -> 181; 100 -> 159; 101 -> 169; 102 -> 28; 103 -> 234
				104 -> 8; 105 -> 132; 106 -> 118; 107 -> 232; 108 -> 27; 109 -> 96; 110 -> 95; 111 -> 30
				112 -> 182; 113 -> 83; 114 -> 166; 115 -> 189; 116 -> 228; 117 -> 49; 118 -> 64; 119 -> 162
				120 -> 237; 121 -> 224; 122 -> 202; 123 -> 223; 124 -> 152; 125 -> 79; 126 -> 222; 127 -> 214
				128 -> 108; 129 -> 134; 130 -> 217; 131 -> 246; 132 -> 197; 133 -> 48; 134 -> 17; 135 -> 100
				136 -> 84; 137 -> 240; 138 -> 72; 139 -> 23; 140 -> 13; 141 -> 111; 142 -> 119; 143 -> 60
				144 -> 131; 145 -> 153; 146 -> 251; 147 -> 133; 148 -> 52; 149 -> 187; 150 -> 80; 151 -> 145
				152 -> 91; 153 -> 195; 154 -> 238; 155 -> 57; 156 -> 46; 157 -> 231; 158 -> 20; 159 -> 88
				160 -> 184; 161 -> 219; 162 -> 90; 163 -> 55; 164 -> 40; 165 -> 255; 166 -> 226; 167 -> 66
				168 -> 99; 169 -> 216; 170 -> 47; 171 -> 59; 172 -> 123; 173 -> 37; 174 -> 156; 175 -> 183
				176 -> 190; 177 -> 174; 178 -> 161; 179 -> 61; 180 -> 92; 181 -> 173; 182 -> 122; 183 -> 154
				184 -> 24; 185 -> 254; 186 -> 177; 187 -> 2; 188 -> 220; 189 -> 248; 190 -> 136; 191 -> 241
				192 -> 138; 193 -> 98; 194 -> 196; 195 -> 150; 196 -> 149; 197 -> 21; 198 -> 86; 199 -> 25
				200 -> 87; 201 -> 112; 202 -> 233; 203 -> 76; 204 -> 7; 205 -> 252; 206 -> 215; 207 -> 211
				208 -> 109; 209 -> 194; 210 -> 94; 211 -> 229; 212 -> 185; 213 -> 6; 214 -> 82; 215 -> 193
				216 -> 0; 217 -> 58; 218 -> 63; 219 -> 39; 220 -> 102; 221 -> 179; 222 -> 198; 223 -> 124
				224 -> 140; 225 -> 165; 226 -> 104; 227 -> 135; 228 -> 115; 229 -> 130; 230 -> 213; 231 -> 68
				232 -> 41; 233 -> 65; 234 -> 191; 235 -> 236; 236 -> 144; 237 -> 200; 238 -> 116; 239 -> 114
				240 -> 168; 241 -> 10; 242 -> 103; 243 -> 75; 244 -> 242; 245 -> 204; 246 -> 78; 247 -> 19
				248 -> 97; 249 -> 81; 250 -> 1; 251 -> 164; 252 -> 85; 253 -> 16; 254 -> 157
				else -> 126
			}
			// Two starting keys come from the low two bytes of data xor seed.
			val mixed = data xor seed
			// The table byte is subtracted modulo 256; for example, a low byte of 10 with a table
			// byte of 30 gives -20, then 236.
			var part1 = (mixed and 0xFF) - prm
			if (part1<0) part1 += 256
			// The second byte gets the same subtraction and wrap.
			var part2 = ((mixed and 0xFFFF) ushr 8) - prm
			if (part2<0) part2 += 256
			// Even positions use the first key and odd positions the second, so the chars must be
			// decoded in order from index 0.
			for(i in chars.indices){
				if (i % 2 == 0) {
					chars[i] = (chars[i].code xor part1).toChar()
					// The key is rotated right by 3 within 8 bits (0x01 becomes 0x20), then XORed
					// with the char just decoded, so each key depends on all earlier chars at its
					// parity.
					part1 = ((part1.ushr(3) or part1.shl(5)) xor chars[i].code) and 0xFF
				} else {
					chars[i] = (chars[i].code xor part2).toChar()
					part2 = ((part2.ushr(3) or part2.shl(5)) xor chars[i].code) and 0xFF
				}
			}
			// Interned and stored, so the descriptor and later lookups share one instance.
			cache[index2]= (String(chars)).intern()	
		}
		// Cannot be null here, since the branch above fills the slot when it is empty.
		return cache[index2]!!
	}

}
