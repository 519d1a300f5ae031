/*
 * Records block placements, removals, interactions and sign text per player and per chunk, and
 * answers position lookups from that data. CoreProtection.use_mysql picks the store: fixed-width
 * comma-separated lines appended to files under plugins/CoreData, or rows inserted into MySQL
 * tables. Every writer reads the world's numeric id from CoreProtection.worlds_hash, so checkWorld
 * must register the world first; otherwise the lookup throws and the writer returns false. File
 * writers append a line to the player's p file, then take the chunk's flag in
 * CoreProtection.file_lock through lock_file before appending to the chunk's b file, and clear it
 * in finally. who_placed reads those chunk files backwards or queries the blocks table, and shares
 * lookup_cache and block_lookups with the writers and with its own earlier calls.
 */
package com.syrelix.core;

import java.io.File;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.bukkit.Chunk;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;

/**
 * Holds only static helpers; all shared state lives in CoreProtection's static maps and counters,
 * which every method here reads or updates directly.
 */
public class CoreProtectionFunctions {
	
    /**
     * Wraps the registered name as " (name)" so callers can append it straight after a numeric id,
     * e.g. "#" + id + block_name(id). An id with no entry gives the empty string, so the output is
     * just the number.
     */
    public static String block_name(int id) {
        String name = "";
    	if (CoreProtection.block_names.get(id) != null) {
    		name = CoreProtection.block_names.get(id);
	    	name = " (" + name + ")";
    	}
    	return name;
    }

    /**
     * Lower-cases and trims before the lookup, so " Stone " and "stone" hit the same key; a name
     * with no entry gives -1, and a null name throws.
     */
    public static int block_id(String name) {
        int id = -1;
    	if (CoreProtection.block_ids.get(name.toLowerCase().trim()) != null) {
    		id = CoreProtection.block_ids.get(name.toLowerCase().trim());
    	}
    	return id;
    }

	// put gives the flag that it replaces: the chunk's lock is taken only when it was free
	static void lock_file(String cords) throws InterruptedException {
		// Each pass sets the flag to true and sleeps 1 ms while the previous value was true, so
		// the caller leaves owning the flag and must put false back when done, as the writers do
		// in their finally blocks.
		while (Boolean.TRUE.equals(CoreProtection.file_lock.put(cords, true))) {
			Thread.sleep(1L);
		}
	}

    /**
     * A world not yet in worlds_hash gets the next world_id and is stored both ways (name to id in
     * worlds_hash, id to name in worlds_hash2). A world already present is left untouched, so
     * repeated calls cost one map lookup.
     */
    public static void checkWorld(String worldname) {
		if (CoreProtection.worlds_hash.get(worldname) == null) {
			try {
				// Seeking to the current length appends, keeping earlier registrations; writeUTF
				// prefixes the "name,id" text with its two-byte length, so this file is framed by
				// that prefix rather than by newlines.
				RandomAccessFile file = new RandomAccessFile("plugins/CoreData/core.dat","rw");
				file.seek(file.length());
				// The counter and both maps change before the write, so if the file cannot be
				// opened or written the world is still registered in memory; the exception is only
				// printed.
				CoreProtection.world_id++;
				CoreProtection.worlds_hash.put(worldname, CoreProtection.world_id);
				CoreProtection.worlds_hash2.put(CoreProtection.world_id, worldname);
				file.writeUTF(worldname + "," + CoreProtection.world_id);
				file.close();
			}
			catch (Exception e) {
				System.err.println(e.getMessage());
			}
		}
	}

	/**
	 * Logs four sign lines for the block. time_offset is subtracted from the current Unix second,
	 * so the caller can date the entry earlier. Returns false if anything throws, including a
	 * world missing from worlds_hash.
	 */
	public static boolean sign_text(String playername, Block block, String line1, String line2, String line3, String line4, int time_offset) {
		try {
			String wid = CoreProtection.worlds_hash.get(block.getWorld().getName()).toString();
			int timestamp = (int)(System.currentTimeMillis() / 1000L) - time_offset;
			int x = block.getX();
			int y = block.getY();
			int z = block.getZ();
			Chunk chunk = block.getChunk();
			int cx = chunk.getX();
			int cz = chunk.getZ();
			// Position is stored as "x.y.z" and the file is picked by chunk "cx.cz", e.g. block
			// (-3,70,18) in chunk (-1,1) goes to s/-1.1.dat.
			String blockcords = String.valueOf(x) + "." + y + "." + z;
			String cords = cx + "." + cz;
			String blockfile = "plugins/CoreData/s/" + cords + ".dat";
			// Commas are the field separator, so each comma becomes the two characters #c (the
			// backslash only escapes # in the replacement text). The ASCII round trip turns each
			// non-ASCII character into '?', keeping one byte per character for the padding below.
			line1 = new String(line1.replaceAll(",", "\\#c").getBytes("ascii"), "ascii");
			line2 = new String(line2.replaceAll(",", "\\#c").getBytes("ascii"), "ascii");
			line3 = new String(line3.replaceAll(",", "\\#c").getBytes("ascii"), "ascii");
			line4 = new String(line4.replaceAll(",", "\\#c").getBytes("ascii"), "ascii");

			// The sign file is appended without taking the chunk's file_lock flag, unlike the
			// block writers.
			if (CoreProtection.use_mysql != 1) {
				RandomAccessFile bfile = new RandomAccessFile(blockfile,"rw");
				String write = timestamp + "," + playername + "," + blockcords + "," + line1 + "," + line2 + "," + line3 + "," + line4 + "," + wid + ",";
				int wlength = write.length();
				// Pads the line with spaces to 117 characters before the newline so sign records
				// share one length; a line already longer is written unpadded.
				while (wlength < 117) {
					write = write + " ";
					wlength = write.length();
				}
				write = write + "\n";
				bfile.seek(bfile.length());
				bfile.write(write.getBytes());
				bfile.close();
			}
			else {
				// connect(0) is the connection every writer here uses; when it returns null the
				// sign is not stored, yet the method still returns true.
				Connection connection = CoreProtectionConfig.connect(0);
				if (connection != null) {
					// Backslashes are stripped only in the MySQL branch and after the comma
					// escaping, so stored text keeps the #c markers.
					line1 = line1.replaceAll("\\\\","");
					line2 = line2.replaceAll("\\\\","");
					line3 = line3.replaceAll("\\\\","");
					line4 = line4.replaceAll("\\\\","");
					// All ten values are bound as parameters; INSERT DELAYED lets MySQL queue the
					// row and return at once rather than waiting for the write.
					String query = "INSERT DELAYED INTO " + CoreProtection.prefix + "signs (cx,cz,time,user,bcords,line1,line2,line3,line4,wid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
					PreparedStatement preparedStmt = connection.prepareStatement(query);
					preparedStmt.setInt(1, cx);
					preparedStmt.setInt(2, cz);
					preparedStmt.setInt(3, timestamp);
					preparedStmt.setString(4, playername);
					preparedStmt.setString(5, blockcords);
					preparedStmt.setString(6, line1);
					preparedStmt.setString(7, line2);
					preparedStmt.setString(8, line3);
					preparedStmt.setString(9, line4);
					preparedStmt.setString(10, wid);
				    preparedStmt.execute();
				    preparedStmt.close();
				}
			}
			return true;
		}
		catch (Exception e) {
			System.err.println("Есть исключения !");
			System.err.println(e.getMessage());
			return false;
		}
	}


	/**
	 * Logs an interaction with the block as action code 2; air (type 0) is not logged, yet the
	 * method still returns true.
	 */
	public static boolean log_interact(String playername, Block block) {
		try {
			int type = block.getTypeId();
			if (type != 0) {
				String wid = CoreProtection.worlds_hash.get(block.getWorld().getName()).toString();
				int timestamp = (int)(System.currentTimeMillis() / 1000L);
				int x = block.getX();
				int y = block.getY();
				int z = block.getZ();
				int data = block.getData();
				Chunk chunk = block.getChunk();
				int cx = chunk.getX();
				int cz = chunk.getZ();
				String blockcords = String.valueOf(x) + "." + y + "." + z;
				String cords = cx + "." + cz;
				String cords_clean = cords;
				String blockfile = "plugins/CoreData/b/" + cords + ".dat";

				if (CoreProtection.debug == 1) { System.out.println("[CoreProtection] <DEBUG> Interact: " + type); }
				if (CoreProtection.use_mysql != 1) {
					// The player file gets "time,cx.cz" with the chunk part padded to 23
					// characters, e.g. "3.-7" plus 19 spaces. This keeps the per-player lines a
					// fixed length as long as timestamps keep their digit count.
					RandomAccessFile pfile = new RandomAccessFile("plugins/CoreData/p/" + playername.toLowerCase() + ".dat","rw");
					int clength = cords.length();
					while (clength < 23) {
						cords = cords + " ";
						clength = cords.length();
					}
				    String write = timestamp + "," + cords + "\n";
				    pfile.seek(pfile.length());
				    pfile.write(write.getBytes());
				    pfile.close();

					// Waits, checking every 1 ms, while another writer holds this chunk's flag;
					// lock_file then claims it. The key is the unpadded cords_clean, not the
					// padded cords used in the player line.
					if (CoreProtection.file_lock.get(cords_clean) != null) {
						if (CoreProtection.file_lock.get(cords_clean) == true) {
							int locked = 1;
							while (locked == 1) {
								if (CoreProtection.debug == 1) { System.out.println("File lock waiting."); }
								Thread.sleep(1L);
								if (CoreProtection.file_lock.get(cords_clean) == false) {
									locked = 0;
								}
							}
						}
					}

					// Everything between lock_file and the finally reset touches the chunk file
					// while this caller owns the flag; the finally means an I/O error never leaves
					// the chunk flagged for later writers.
					lock_file(cords_clean);
					try {
						RandomAccessFile bfile = new RandomAccessFile(blockfile,"rw");
					    // Record layout shared by all block writers and parsed by who_placed:
					    // time,user,x.y.z,type,data,action,rb,wid, then spaces to 66 characters
					    // and a newline, 67 bytes in all. Here action is 2 and rb is 0. The
					    // trailing comma keeps the padding out of the wid field when a reader
					    // splits the line.
					    write = timestamp + "," + playername + "," + blockcords + "," + type + "," + data + ",2,0," + wid + ",";
					    int wlength = write.length();
					    while (wlength < 66) {
					        write = write + " ";
					        wlength = write.length();
					    }
					    write = write + "\n";
					    bfile.seek(bfile.length());
					    bfile.write(write.getBytes());
					    bfile.close();
					}
					finally {
						CoreProtection.file_lock.put(cords_clean, false);
					}
				}
				else {
					// A players row marks that this user touched chunk (cx,cz) at this time, then
					// a blocks row mirrors the file record. Only the user name is a bound
					// parameter; the numbers and coordinates are written into the query text.
					Connection connection = CoreProtectionConfig.connect(0);
					if (connection != null) {
						String query = "INSERT DELAYED INTO " + CoreProtection.prefix + "players (user,time,cx,cz) VALUES (?, '" + timestamp + "', '" + cx + "', '" + cz + "')";
						PreparedStatement preparedStmt = connection.prepareStatement(query);
					    preparedStmt.setString(1, playername);
					    preparedStmt.execute();
					    preparedStmt.close();

						query = "INSERT DELAYED INTO " + CoreProtection.prefix + "blocks (cx,cz,time,user,bcords,type,data,action,rb,wid) VALUES ('" + cx + "', '" + cz + "', '" + timestamp + "', ?, '" + blockcords + "', '" + type + "', '" + data + "', '2', '0', '" + wid + "')";
						preparedStmt = connection.prepareStatement(query);
					    preparedStmt.setString(1, playername);
					    preparedStmt.execute();
					    preparedStmt.close();
					}
				}
			}
			return true;
		}
		catch (Exception e) {
			System.err.println("Есть исключения при попытки взаимодействия!");
			System.err.println(e.getMessage());
			return false;
		}
	}


	/**
	 * Logs a placement (action 1), preceded by a removal record for the replaced state when
	 * breplaced is non-null and not air, and followed by a second record for the two-part types.
	 * immediate == 1 turns only the MySQL placement row into a plain INSERT, which completes
	 * before execute returns, while the other rows stay delayed.
	 */
	public static boolean log_place(String playername, Block block, BlockState breplaced, BlockState forcedata, int immediate) {
		try {
			int type = block.getTypeId();
			int data = block.getData();
			// When the live block reads 0 or 90, the type comes from forcedata. For 36, both type
			// and data come from forcedata. Without forcedata the live values stay, and a type
			// still 0 is not logged at all.
			if (type == 0 || type == 90) {
				if (forcedata != null) {
					type = forcedata.getTypeId();
				}
			}
			else if (type == 36) {
				if (forcedata != null) {
					type = forcedata.getTypeId();
					data = forcedata.getData().getData();
				}
			}
			if (CoreProtection.debug == 1) { System.out.println("[CoreProtection] <DEBUG> Размещены: " + type + " at x: " + block.getX() + ", y: " + block.getY() + ", z: " + block.getZ()); }
			if (type != 0) {
				String wid = CoreProtection.worlds_hash.get(block.getWorld().getName()).toString();
				int timestamp = (int)(System.currentTimeMillis() / 1000L);
				int x = block.getX();
				int y = block.getY();
				int z = block.getZ();
				Chunk chunk = block.getChunk();
				int cx = chunk.getX();
				int cz = chunk.getZ();
				String blockcords = String.valueOf(x) + "." + y + "." + z;

				String doublecords = String.valueOf(x) + "." + y + "." + z;
				int doubletype = type;
				int doubledata = data;
				int logdouble = 0;

				// Remembers the newest placer for this position under "x.y.z.wid" as {time, name,
				// type}, so who_placed with rstring 1 can answer from memory; an empty name is not
				// cached.
				if (playername.length() > 0) {
					CoreProtection.lookup_cache.put(x + "." + y + "." + z + "." + wid, new String[] { Integer.toString(timestamp),playername,Integer.toString(type) });
				}

				// Two-block types also log their second half
				if (type == 26 || type == 64 || type == 71) {
					// For 26 the data value 0 to 3 picks the neighbour: 0 is z+1, 1 is x-1, 2 is
					// z-1 and 3 is x+1, and the second record's data gets 8 added. E.g. data 2 at
					// (10,64,5) logs a second record at (10,64,4) with data 10. Any other data
					// keeps the block's own position for the second record.
					if (type == 26) {
						doubledata = data + 8;
						if (data == 0) {
							int dz = z + 1;
							doublecords = String.valueOf(x) + "." + y + "." + dz;
						}
						else if (data == 1) {
							int dx = x - 1;
							doublecords = String.valueOf(dx) + "." + y + "." + z;
						}
						else if (data == 2) {
							int dz = z - 1;
							doublecords = String.valueOf(x) + "." + y + "." + dz;
						}
						else if (data == 3) {
							int dx = x + 1;
							doublecords = String.valueOf(dx) + "." + y + "." + z;
						}
					}
					else if ((type == 64 || type == 71) && data < 9) {
						int dy = y + 1;
						doublecords = String.valueOf(x) + "." + dy + "." + z;
						doubledata = data + 8;
					}
					logdouble = 1;
				}

				if (CoreProtection.use_mysql != 1) {
					RandomAccessFile pfile = new RandomAccessFile("plugins/CoreData/p/" + playername.toLowerCase() + ".dat","rw");
					String cords = cx + "." + cz;
					String cords_clean = cords;
					String blockfile = "plugins/CoreData/b/" + cords + ".dat";

					int clength = cords.length();
					while (clength < 23) {
						cords = cords + " ";
						clength = cords.length();
					}
				    String write = timestamp + "," + cords + "\n";
				    pfile.seek(pfile.length());
				    pfile.write(write.getBytes());
				    pfile.close();

					if (CoreProtection.file_lock.get(cords_clean) != null) {
						if (CoreProtection.file_lock.get(cords_clean) == true) {
							int locked = 1;
							while (locked == 1) {
								if (CoreProtection.debug == 1) { System.out.println("File lock waiting."); }
								Thread.sleep(1L);
								if (CoreProtection.file_lock.get(cords_clean) == false) {
									locked = 0;
								}
							}
						}
					}

					lock_file(cords_clean);
					try {
						RandomAccessFile bfile = new RandomAccessFile(blockfile,"rw");
						// The replaced state is written first as a removal (action 0) with the
						// same timestamp, so a backwards read meets the new placement before the
						// removal it follows.
						if (breplaced != null) {
							int oldtype = breplaced.getTypeId();
							int olddata = breplaced.getData().getData();
							if (oldtype != 0) {
								if (CoreProtection.debug == 1) { System.out.println("[CoreProtection] <DEBUG> Заменены: " + oldtype); }
					            write = timestamp + "," + playername + "," + blockcords + "," + oldtype + "," + olddata + ",0,0," + wid + ",";
							    int wlength = write.length();
							    while (wlength < 66) {
							        write = write + " ";
							        wlength = write.length();
							    }
							    write = write + "\n";
							    bfile.seek(bfile.length());
							    bfile.write(write.getBytes());
							}
						}
					    // The placement record itself, action 1 and rb 0, padded to the same 66
					    // characters.
					    write = timestamp + "," + playername + "," + blockcords + "," + type + "," + data + ",1,0," + wid + ",";

					    int wlength = write.length();
					    while (wlength < 66) {
					        write = write + " ";
					        wlength = write.length();
					    }
					    write = write + "\n";
					    bfile.seek(bfile.length());
					    bfile.write(write.getBytes());

						// The second-half record goes into this block's chunk file with the first
						// block's cx,cz, even when its coordinates differ.
						if (logdouble == 1) {
							write = timestamp + "," + playername + "," + doublecords + "," + doubletype + "," + doubledata + ",1,0," + wid + ",";
							wlength = write.length();
						    while (wlength < 66) {
						        write = write + " ";
						        wlength = write.length();
						    }
						    write = write + "\n";
						    bfile.seek(bfile.length());
						    bfile.write(write.getBytes());
						}
					    bfile.close();
					}
					finally {
						CoreProtection.file_lock.put(cords_clean, false);
					}
				}
				else {
					Connection connection = CoreProtectionConfig.connect(0);
					if (connection != null) {
						String query = "INSERT DELAYED INTO " + CoreProtection.prefix + "players (user,time,cx,cz) VALUES (?, '" + timestamp + "', '" + cx + "', '" + cz + "')";
						PreparedStatement preparedStmt = connection.prepareStatement(query);
					    preparedStmt.setString(1, playername);
					    preparedStmt.execute();
					    preparedStmt.close();

					    // Mirrors the file branch: replaced-state removal row, then the placement
					    // row, then the second-half row, all with the same timestamp.
					    if (breplaced != null) {
							int oldtype = breplaced.getTypeId();
							int olddata = breplaced.getData().getData();
							if (oldtype != 0) {
								if (CoreProtection.debug == 1) { System.out.println("[CoreProtection] <DEBUG> Заменены: " + oldtype); }
								query = "INSERT DELAYED INTO " + CoreProtection.prefix + "blocks (cx,cz,time,user,bcords,type,data,action,rb,wid) VALUES ('" + cx + "', '" + cz + "', '" + timestamp + "', ?, '" + blockcords + "', '" + oldtype + "', '" + olddata + "', '0', '0', '" + wid + "')";
								preparedStmt = connection.prepareStatement(query);
							    preparedStmt.setString(1, playername);
							    preparedStmt.execute();
							    preparedStmt.close();
							}
						}
						query = "INSERT DELAYED INTO " + CoreProtection.prefix + "blocks (cx,cz,time,user,bcords,type,data,action,rb,wid) VALUES ('" + cx + "', '" + cz + "', '" + timestamp + "', ?, '" + blockcords + "', '" + type + "', '" + data + "', '1', '0', '" + wid + "')";
						// Only this placement row switches to a plain INSERT; the players row, the
						// removal row and the second-half row remain INSERT DELAYED.
						if (immediate == 1) {
							query = "INSERT INTO " + CoreProtection.prefix + "blocks (cx,cz,time,user,bcords,type,data,action,rb,wid) VALUES ('" + cx + "', '" + cz + "', '" + timestamp + "', ?, '" + blockcords + "', '" + type + "', '" + data + "', '1', '0', '" + wid + "')";
						}
						preparedStmt = connection.prepareStatement(query);
					    preparedStmt.setString(1, playername);
					    preparedStmt.execute();
					    preparedStmt.close();

					    if (logdouble == 1) {
					    	query = "INSERT DELAYED INTO " + CoreProtection.prefix + "blocks (cx,cz,time,user,bcords,type,data,action,rb,wid) VALUES ('" + cx + "', '" + cz + "', '" + timestamp + "', ?, '" + doublecords + "', '" + doubletype + "', '" + doubledata + "', '1', '0', '" + wid + "')";
					    	preparedStmt = connection.prepareStatement(query);
						    preparedStmt.setString(1, playername);
						    preparedStmt.execute();
						    preparedStmt.close();
					    }
					}
				}
			}
			return true;
		}
		catch (Exception e) {
			System.err.println("Имеется исключение при размещении блока!");
			System.err.println(e.getMessage());
			return false;
		}
	}


	/**
	 * Logs a removal (action 0). The caller supplies type and data, and the BlockState provides
	 * only position, world and chunk; a type of 0 logs nothing and returns true.
	 */
	public static boolean log_break(String playername, BlockState block, int type, int data) {
		try {
		    if (type != 0) {
				if (CoreProtection.debug == 1) { System.out.println("[CoreProtection] <DEBUG> Удаление: " + type + ", x: " + block.getX() + ", y: " + block.getY() + ", z: " + block.getZ()); }
				String wid = CoreProtection.worlds_hash.get(block.getWorld().getName()).toString();
				int timestamp = (int)(System.currentTimeMillis() / 1000L);
				int x = block.getX();
				int y = block.getY();
				int z = block.getZ();
				Chunk chunk = block.getChunk();
				int cx = chunk.getX();
				int cz = chunk.getZ();
				String blockcords = String.valueOf(x) + "." + y + "." + z;

				if (CoreProtection.use_mysql != 1) {
					RandomAccessFile pfile = new RandomAccessFile("plugins/CoreData/p/" + playername.toLowerCase() + ".dat","rw");
					String cords = cx + "." + cz;
					String cords_clean = cords;
					String blockfile = "plugins/CoreData/b/" + cords + ".dat";

					int clength = cords.length();
					while (clength < 23) {
						cords = cords + " ";
						clength = cords.length();
					}
				    String write = timestamp + "," + cords + "\n";
				    pfile.seek(pfile.length());
				    pfile.write(write.getBytes());
				    pfile.close();

					if (CoreProtection.file_lock.get(cords_clean) != null) {
						if (CoreProtection.file_lock.get(cords_clean) == true) {
							int locked = 1;
							while (locked == 1) {
								if (CoreProtection.debug == 1) { System.out.println("File lock waiting."); }
								Thread.sleep(1L);
								if (CoreProtection.file_lock.get(cords_clean) == false) {
									locked = 0;
								}
							}
						}
					}

					lock_file(cords_clean);
					try {
						RandomAccessFile bfile = new RandomAccessFile(blockfile,"rw");
					    write = timestamp + "," + playername + "," + blockcords + "," + type + "," + data + ",0,0," + wid + ",";

					    int wlength = write.length();
					    while (wlength < 66) {
					        write = write + " ";
					        wlength = write.length();
					    }
					    write = write + "\n";
					    bfile.seek(bfile.length());
					    bfile.write(write.getBytes());
					    bfile.close();
					}
					finally {
						CoreProtection.file_lock.put(cords_clean, false);
					}
				}
				else {
					Connection connection = CoreProtectionConfig.connect(0);
					if (connection != null) {
						String query = "INSERT DELAYED INTO " + CoreProtection.prefix + "players (user,time,cx,cz) VALUES (?, '" + timestamp + "', '" + cx + "', '" + cz + "')";
						PreparedStatement preparedStmt = connection.prepareStatement(query);
					    preparedStmt.setString(1, playername);
					    preparedStmt.execute();
					    preparedStmt.close();

					    query = "INSERT DELAYED INTO " + CoreProtection.prefix + "blocks (cx,cz,time,user,bcords,type,data,action,rb,wid) VALUES ('" + cx + "', '" + cz + "', '" + timestamp + "', ?, '" + blockcords + "', '" + type + "', '" + data + "', '0', '0', '" + wid + "')";
						preparedStmt = connection.prepareStatement(query);
					    preparedStmt.setString(1, playername);
					    preparedStmt.execute();
					    preparedStmt.close();
					}
				}
			}
			return true;
		}
		catch (Exception e) {
			System.err.println("Есть исключение при разрушении блока!");
			// Unlike the other writers, a failure here prints the full stack trace instead of only
			// the message.
			e.printStackTrace();
			return false;
		}
	}


	/**
	 * Builds the text shown for a lookup at cblock, or with rstring 1 only the placer's name. A
	 * quick second click shows up to nine history lines. A click on the UP face reports the newest
	 * removal in the space above. Otherwise rstring 0 reports the newest placement, rstring 1
	 * returns its player name or "", and rstring 2 lists up to nine interactions. lastseconds
	 * above 0 limits the search to that many recent seconds. A null block or face gives "".
	 */
	public static String who_placed(Block cblock, BlockFace blockface, int rstring, int lastseconds, String lookup_user, int force_cache) {
		String result = "";

		try {
			if (cblock != null) {
				if (blockface != null) {
					int x = cblock.getX();
					int y = cblock.getY();
					int z = cblock.getZ();
					// The UP face shifts the lookup one block up, to the space above the clicked
					// block; the chunk is still taken from cblock.
					if (blockface.equals(BlockFace.UP)) {
						y++;
					}
					int unixtimestamp = (int)(System.currentTimeMillis() / 1000L);
					Chunk chunk = cblock.getChunk();
					int cx = chunk.getX();
					int cz = chunk.getZ();
					int ptime = 0;

					// ptime 0 means no time limit, since every stored time is at or above it; e.g.
					// lastseconds 3600 keeps only records from the last hour.
					if (lastseconds > 0) {
						ptime = unixtimestamp - lastseconds;
					}
					// A world missing from worlds_hash is searched under id "0".
					String wid = "0";
					if (CoreProtection.worlds_hash.get(cblock.getWorld().getName()) != null) {
						wid = CoreProtection.worlds_hash.get(cblock.getWorld().getName()).toString();
					}

					// A second click on the same block within a second shows its full history
					int dc = 0;
					if (lookup_user != null) {
						if (CoreProtection.double_click == 1 && rstring == 0) {
							if (CoreProtection.block_lookups.get(lookup_user) != null) {
								int[] ldata = CoreProtection.block_lookups.get(lookup_user);
								// otime is one second back, so the earlier click must fall in this
								// or the previous Unix second at the same x,y,z and world. A match
								// removes the entry so a third click starts over; otherwise this
								// click is stored as the new reference.
								int otime = unixtimestamp - 1;
								if (ldata[0] == x && ldata[1] == y && ldata[2] == z && ldata[3] == Integer.parseInt(wid)) {
									if (ldata[4] >= otime) {
										dc = 1;
									}
								}
							}
							if (dc == 1) {
								CoreProtection.block_lookups.remove(lookup_user);
							}
							else {
								CoreProtection.block_lookups.put(lookup_user, new int[] { x, y, z, Integer.parseInt(wid), unixtimestamp });
							}
						}
					}

					// History view: every placement or removal at the position, newest first,
					// skipping interaction records (action 2).
					if (dc == 1) {
						String blockfile = "plugins/CoreData/b/" + cx + "." + cz + ".dat";
						int found = 0;
						if (CoreProtection.use_mysql == 1) {
							String dplayer;
							String blockcords;
							String dtype;
							Connection connection = null;
							// rstring 0 uses connect(1) and every other mode uses connect(2); a
							// null connection turns the result into the retry message instead of a
							// lookup.
							if (rstring == 0) {
								connection = CoreProtectionConfig.connect(1);
							}
							else {
								connection = CoreProtectionConfig.connect(2);
							}
							if (connection != null) {
								Statement stat = connection.createStatement();
								// Fetches every row of the chunk newer than ptime, newest first by
								// id. Position and world are filtered here in Java, so the time
								// window needs no check in the loop.
								String selectQuery = "SELECT * FROM " + CoreProtection.prefix + "blocks WHERE cx = '" + cx + "' AND cz = '" + cz + "' AND time >= '" + ptime + "' ORDER BY id DESC";

								ResultSet results = stat.executeQuery(selectQuery);
								int fc = 0;
								while (results.next()) {
									String time = results.getString("time");
									dplayer = results.getString("user");
									blockcords = results.getString("bcords");
									dtype = results.getString("type");
									int daction = results.getInt("action");
									int drb = results.getInt("rb");
									String dwid = results.getString("wid");

									String[] datacords = blockcords.split("\\.");
									int dx = Integer.parseInt(datacords[0]);
									int dy = Integer.parseInt(datacords[1]);
									int dz = Integer.parseInt(datacords[2]);

									if (daction != 2) {
										if (dwid.equals(wid)) {
											if (dx == x && dy == y && dz == z) {
												found = 1;
												fc++;
												// Age in hours truncated to two decimals: seconds
												// divided by 3600, times 100, cut to a whole number,
												// divided by 100. E.g. 4000 s gives 1.111..., then
												// 111.11, then 111, then 1.11.
												double timeago = Double.parseDouble(time);
												timeago = unixtimestamp - timeago;
												timeago = timeago / 60 / 60;
												timeago = timeago * 100;
												timeago = (long) timeago;
												timeago = timeago / 100;
												// The header is written with the first match only;
												// later matches append lines, and the ninth match
												// ends the loop.
												if (fc == 1) {
													result = "---------- §dBlock Data - x" + x + "/y" + y + "/z" + z + " §f----------\n";
												}

												String actionText = "placed";
												if (daction == 0) {
													actionText = "removed";
												}
												String rbd = "";
												// Records with rb 1 are prefixed with §m, the
												// strikethrough format code, so they appear crossed
												// out.
												if (drb == 1) {
													rbd = "§m";
												}
												result = result + "§f- §d" + rbd + "#" + dtype + " " + actionText + " " + timeago + "часа(ов) назад \"" + dplayer + "\".\n";
												if (fc == 9) {
													break;
												}
											}
										}
									}
								}
								results.close();
								stat.close();
							}
							else {
								result = "§d[CoreProtect] Ошибка. Повторите попытку через несколько секунд.";
							}
						}
						else {
							boolean exists = new File(blockfile).exists();
							if (exists) {
						        RandomAccessFile bfile = new RandomAccessFile(blockfile,"r");
						        bfile.seek(0L);
						        long c = bfile.length();
				        		if (c > 0) {
						        	// The first line is read only to learn the record length.
						        	// readLine drops the newline, so the stride is linelength + 1.
						        	// This relies on every record in the chunk file being as long
						        	// as the first, e.g. 66 characters plus newline gives a
						        	// 67-byte step.
						        	String line = bfile.readLine();
					                int linelength = line.length();
					                int fc = 0;
					                // Records have a fixed length, so the file is read backwards, newest first
							        while (true) {
							            // Starting at the file length, each step moves c back one
							            // record. E.g. a 201-byte file of 67-byte records is read
							            // at 134, 67 and 0, after which c is 0 and the loop ends.
							            if (c > 0) {
							                c = c - (linelength + 1);
							                bfile.seek(c);
							                line = bfile.readLine();
							                // Splitting on commas gives
							                // time,user,x.y.z,type,data,action,rb,wid in slots 0
							                // to 7; the padding after the last comma lands in slot
							                // 8 and is never read.
							                String[] data = line.split(",");
							                String time = data[0].trim();
							                String dplayer = data[1];
							                String blockcords = data[2];
							                String dtype = data[3];
							                int daction = Integer.parseInt(data[5]);
							                int drb = Integer.parseInt(data[6]);
							                String dwid = data[7];

							                String[] datacords = blockcords.split("\\.");
							                int dx = Integer.parseInt(datacords[0]);
							                int dy = Integer.parseInt(datacords[1]);
							                int dz = Integer.parseInt(datacords[2]);

							                if (daction != 2) {
												if (dwid.equals(wid)) {
													if (dx == x && dy == y && dz == z) {
														found = 1;
														fc++;
														double timeago = Double.parseDouble(time);
														timeago = unixtimestamp - timeago;
														timeago = timeago / 60 / 60;
														timeago = timeago * 100;
														timeago = (long) timeago;
														timeago = timeago / 100;
														if (fc == 1) {
															result = "---------- §dBlock Data - x" + x + "/y" + y + "/z" + z + " §f----------\n";
														}

														String actionText = "placed";
														if (daction == 0) {
															actionText = "removed";
														}
														String rbd = "";
														if (drb == 1) {
															rbd = "§m";
														}
														result = result + "§f- §d" + rbd + "#" + dtype + " " + actionText + " " + timeago + "часа(ов) назад \"" + dplayer + "\".\n";
														if (fc == 9) {
															break;
														}
													}
												}
											}
							                // Records are appended in time order, so the first one
							                // older than ptime ends the backwards scan; with ptime
							                // 0 this never triggers and the whole file is read.
							                if (Integer.valueOf(time) < ptime) {
							                	break;
							                }
							            }
							            else {
							                break;
							            }
							        }
				        		}
						        bfile.close();
							}
						}
						// found stays 0 when nothing matched, including a missing file or an empty
						// chunk, and the no-data message then replaces any partial result.
						if (found == 0) {
							result = "§d[CoreProtect] Нет обнаруженых данных о блоке с этого места.";
						}
					}
					else {
						// UP-face lookup: only the newest removal (action 0, rb 0) at the shifted
						// position is reported, as one block with its registered name, then the
						// loop stops.
						if (blockface.equals(BlockFace.UP)) {
							String blockfile = "plugins/CoreData/b/" + cx + "." + cz + ".dat";
							int found = 0;
							if (CoreProtection.use_mysql == 1) {
								String dplayer;
								String blockcords;
								String dtype;
								Connection connection = null;
								if (rstring == 0) {
									connection = CoreProtectionConfig.connect(1);
								}
								else {
									connection = CoreProtectionConfig.connect(2);
								}
								if (connection != null) {
									Statement stat = connection.createStatement();
									String selectQuery = "SELECT * FROM " + CoreProtection.prefix + "blocks WHERE cx = '" + cx + "' AND cz = '" + cz + "' AND time >= '" + ptime + "' ORDER BY id DESC";

									ResultSet results = stat.executeQuery(selectQuery);
									while (results.next()) {
										String time = results.getString("time");
										dplayer = results.getString("user");
										blockcords = results.getString("bcords");
										dtype = results.getString("type");
										int daction = results.getInt("action");
										int drb = results.getInt("rb");
										String dwid = results.getString("wid");

										String[] datacords = blockcords.split("\\.");
										int dx = Integer.parseInt(datacords[0]);
										int dy = Integer.parseInt(datacords[1]);
										int dz = Integer.parseInt(datacords[2]);

										if (drb == 0 && daction == 0) {
											if (dwid.equals(wid)) {
												if (dx == x && dy == y && dz == z) {
													found = 1;
													double timeago = Double.parseDouble(time);
													timeago = unixtimestamp - timeago;
													timeago = timeago / 60 / 60;
													timeago = timeago * 100;
													timeago = (long) timeago;
													timeago = timeago / 100;
													String dname = block_name(Integer.parseInt(dtype));
													result = "----------" + "\n§d[CoreProtect] Block ID: #" + dtype + dname + "\n§d[CoreProtect] Удалено: " + dplayer + "\n§d[CoreProtect] Когда: " + timeago + " часа(ов) назад\n§f----------";
													break;
												}
											}
										}
									}
									results.close();
									stat.close();
								}
								else {
									result = "§d[CoreProtect] Ошибка. Повторите попытку через несколько секунд.";
								}
							}
							else {
								boolean exists = new File(blockfile).exists();
								if (exists) {
							        RandomAccessFile bfile = new RandomAccessFile(blockfile,"r");
							        bfile.seek(0L);
							        // The stride comes from the first line, as in the history
							        // reader above.
							        String line = bfile.readLine();
							        int linelength = line.length();
							        long c = bfile.length();
							        while (true) {
							            if (c > 0) {
							                c = c - (linelength + 1);
							                bfile.seek(c);
							                line = bfile.readLine();
							                String[] data = line.split(",");
							                String time = data[0].trim();
							                String dplayer = data[1];
							                String blockcords = data[2];
							                String dtype = data[3];
							                int daction = Integer.parseInt(data[5]);
							                int drb = Integer.parseInt(data[6]);
							                String dwid = data[7];

							                String[] datacords = blockcords.split("\\.");
							                int dx = Integer.parseInt(datacords[0]);
							                int dy = Integer.parseInt(datacords[1]);
							                int dz = Integer.parseInt(datacords[2]);

							                if (drb == 0 && daction == 0) {
												if (dwid.equals(wid)) {
													if (dx == x && dy == y && dz == z) {
														found = 1;
														double timeago = Double.parseDouble(time);
														timeago = unixtimestamp - timeago;
														timeago = timeago / 60 / 60;
														timeago = timeago * 100;
														timeago = (long) timeago;
														timeago = timeago / 100;
														String dname = block_name(Integer.parseInt(dtype));
														result = "----------" + "\n§d[CoreProtect] Block ID: #" + dtype + dname + "\n§d[CoreProtect] Удалено: " + dplayer + "\n§d[CoreProtect] Когда: " + timeago + " часа(ов) назад\n§f----------";
														break;
													}
												}
											}
							                // The same time-window cut-off as above: the first
							                // record older than ptime stops the scan.
							                if (Integer.valueOf(time) < ptime) {
							                	break;
							                }
							            }
							            else {
							                break;
							            }
							        }
							        bfile.close();
								}
							}
							if (found == 0) {
								result = "§d[CoreProtect] Здесь нет удаленых блоков.";
							}
						}
						else {
							// Default lookup at the clicked block itself: the newest placement for
							// rstring 0 and 1, or the interaction list for rstring 2.
							String blockfile = "plugins/CoreData/b/" + cx + "." + cz + ".dat";
							int found = 0;
							// With rstring 1, the cache filled by log_place and by earlier lookups
							// is tried first, and a hit returns the cached name without reading
							// file or database. On a miss, force_cache 1 sets found to -1, which
							// skips the search below and ends in an empty result.
							if (rstring == 1) {
								String cords = x + "." + y + "." + z + "." + wid;
								String[] data = CoreProtection.lookup_cache.get(cords);
								if (data != null) {
									String user = data[1];
									result = user;
									found = 1;
									if (CoreProtection.debug == 1) { System.out.println("использован кэш"); }
								}
								if (found == 0 && force_cache == 1) {
									found = -1;
								}
							}
							if (found == 0) {
								if (rstring == 1 && CoreProtection.debug == 1) { System.out.println("кэш не использован"); }
								if (CoreProtection.use_mysql == 1) {
									String dplayer;
									String blockcords;
									String dtype;
									Connection connection = null;
									if (rstring == 0) {
										connection = CoreProtectionConfig.connect(1);
									}
									else {
										connection = CoreProtectionConfig.connect(2);
									}
									if (connection != null) {
										Statement stat = connection.createStatement();
										String selectQuery = "SELECT * FROM " + CoreProtection.prefix + "blocks WHERE cx = '" + cx + "' AND cz = '" + cz + "' AND time >= '" + ptime + "' ORDER BY id DESC";

										ResultSet results = stat.executeQuery(selectQuery);
										int fc = 0;
										while (results.next()) {
											String time = results.getString("time");
											dplayer = results.getString("user");
											blockcords = results.getString("bcords");
											dtype = results.getString("type");
											int daction = results.getInt("action");
											int drb = results.getInt("rb");
											String dwid = results.getString("wid");

											String[] datacords = blockcords.split("\\.");
											int dx = Integer.parseInt(datacords[0]);
											int dy = Integer.parseInt(datacords[1]);
											int dz = Integer.parseInt(datacords[2]);

											// This condition splits the modes. rstring 2 only ever
											// takes this branch and collects interaction records
											// (rb 0, action 2), up to nine. For rstring 0 and 1,
											// only a placement with rb 0 and action 1 reaches the
											// else branch, and the newest such record ends the
											// loop; other records are skipped.
											if (rstring == 2 || drb != 0 || daction != 1) {
												if (rstring == 2 && drb == 0 && daction == 2) {
													if (dwid.equals(wid)) {
														if (dx == x && dy == y && dz == z) {
															found = 1;
															fc++;
															double timeago = Double.parseDouble(time);
															timeago = unixtimestamp - timeago;
															timeago = timeago / 60 / 60;
															timeago = timeago * 100;
															timeago = (long) timeago;
															timeago = timeago / 100;
															if (fc == 1) {
																String dname = block_name(Integer.parseInt(dtype));
																result = "---------- §dИгровое Взаимодействие - Block ID: #" + dtype + dname + " §f----------\n";
															}
															result = result + "§d[CoreProtect] " + timeago + "часа(ов) назад \"" + dplayer + "\".\n";
															if (fc == 9) {
																break;
															}
														}
													}
												}
											}
											else {
												if (dwid.equals(wid)) {
													if (dx == x && dy == y && dz == z) {
														found = 1;
														double timeago = Double.parseDouble(time);
														timeago = unixtimestamp - timeago;
														timeago = timeago / 60 / 60;
														timeago = timeago * 100;
														timeago = (long) timeago;
														timeago = timeago / 100;
														// rstring 1 returns only the name and refreshes the
														// cache, stamped with the current time rather than
														// the record's time; other modes get the formatted
														// report with the block name.
														if (rstring == 1) {
															result = dplayer;
															if (dplayer.length() > 0) {
																CoreProtection.lookup_cache.put(x + "." + y + "." + z + "." + wid, new String[] { Integer.toString(unixtimestamp), dplayer, dtype });
															}
														}
														else {
															String dname = block_name(Integer.parseInt(dtype));
															result = "----------" + "\n§d[CoreProtect] Block ID: #" + dtype + dname + "\n§d[CoreProtect] Разместил: " + dplayer + "\n§d[CoreProtect] Когда: " + timeago + " часа(ов) назад\n§f----------";
														}
														break;
													}
												}
											}
										}
										results.close();
										stat.close();
									}
									else {
										result = "§d[CoreProtect] Ошибка. Повторите попытку через несколько секунд.";
									}
								}
								else {
									boolean exists = new File(blockfile).exists();
									if (exists) {
								        RandomAccessFile bfile = new RandomAccessFile(blockfile,"r");
								        bfile.seek(0L);
								        long c = bfile.length();
						        		if (c > 0) {
								        	String line = bfile.readLine();
								        	int linelength = line.length();
								        	int fc = 0;
									        while (true) {
									            if (c > 0) {
									                c = c - (linelength + 1);
									                bfile.seek(c);
									                line = bfile.readLine();
									                String[] data = line.split(",");
									                String time = data[0].trim();
									                String dplayer = data[1];
									                String blockcords = data[2];
									                String dtype = data[3];
									                int daction = Integer.parseInt(data[5]);
									                int drb = Integer.parseInt(data[6]);
									                String dwid = data[7];

									                String[] datacords = blockcords.split("\\.");
									                int dx = Integer.parseInt(datacords[0]);
									                int dy = Integer.parseInt(datacords[1]);
									                int dz = Integer.parseInt(datacords[2]);

									                // The same mode split as the MySQL reader above,
									                // applied to parsed file records.
									                if (rstring == 2 || drb != 0 || daction != 1) {
														if (rstring == 2 && drb == 0 && daction == 2) {
															if (dwid.equals(wid)) {
																if (dx == x && dy == y && dz == z) {
																	found = 1;
																	fc++;
																	double timeago = Double.parseDouble(time);
																	timeago = unixtimestamp - timeago;
																	timeago = timeago / 60 / 60;
																	timeago = timeago * 100;
																	timeago = (long) timeago;
																	timeago = timeago / 100;
																	String dname = block_name(Integer.parseInt(dtype));
																	if (fc == 1) {
																		result = "---------- §dИгровое Взаимодействие - Block ID: #" + dtype + dname + " §f----------\n";
																	}
																	result = result + "§d[CoreProtect] " + timeago + "часа(ов) назад \"" + dplayer + "\".\n";
																	if (fc == 9) {
																		break;
																	}
																}
															}
														}
													}
													else {
														if (dwid.equals(wid)) {
															if (dx == x && dy == y && dz == z) {
																found = 1;
																double timeago = Double.parseDouble(time);
																timeago = unixtimestamp - timeago;
																timeago = timeago / 60 / 60;
																timeago = timeago * 100;
																timeago = (long) timeago;
																timeago = timeago / 100;
																if (rstring == 1) {
																	result = dplayer;
																	if (dplayer.length() > 0) {
																		CoreProtection.lookup_cache.put(x + "." + y + "." + z + "." + wid, new String[] { Integer.toString(unixtimestamp), dplayer, dtype });
																	}
																}
																else {
																	String dname = block_name(Integer.parseInt(dtype));
																	result = "----------" + "\n§d[CoreProtect] Block ID: #" + dtype + dname + "\n§d[CoreProtect] Разместил: " + dplayer + "\n§d[CoreProtect] Когда: " + timeago + " часа(ов) назад\n§f----------";
																}
																break;
															}
														}
													}
									                // Stops once the scan reaches records older than the
									                // requested window.
									                if (Integer.valueOf(time) < ptime) {
									                	break;
									                }
									            }
									            else {
									                break;
									            }
									        }
						        		}
								        bfile.close();
									}
								}
							}
							// found below 1 covers both no match and the forced cache miss.
							// rstring 1 then yields an empty name, rstring 2 the no-interactions
							// message, and every other mode the nothing-placed message.
							if (found < 1) {
								if (rstring == 1) {
									result = "";
								}
								else {
									if (rstring == 2) {
										result = "§d[CoreProtect] Не один игрок не работал на этом месте.";
									}
									else {
										result = "§d[CoreProtect] В этом месте небыло поставлено никаких блоков.";
									}
								}
							}
						}
					}
				}
			}
			return result;
		}
		catch (Exception e) {
			System.err.println("Есть исключение при проверке данных о блоке!");
			System.err.println(e.getMessage());
			return result;
		}
	}
	
}
