package com.quaranix.cogent.androidsdk.bluecheck;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 *  Rx thread: reads BlueCheck data packets from the input stream, acknowledges them and hands the decoded
 *  packets over to the listener. 
 */
class BlueCheckReceiver implements Runnable {

	/** The logger used to debug activities related to BlueCheck */
	private final static Logger	log					= LoggerFactory.getLogger(BlueCheckReceiver.class);

	private final PacketListener				listener;
	private final AtomicBoolean					running		= new AtomicBoolean();
	private final InputStream					input;
	private byte[]								buffer;
	private int									bufferOffset;

	// parser state shared between the methods below
	private byte								currentByte;
	private byte								checksum;
	private int									payloadLength;
	private int									bytesToRead;

	BlueCheckReceiver(final InputStream input, final PacketListener listener) {
		this.input = input;
		this.listener = listener;
	}

	final boolean isRunning() {
		return running.get();
	}

	/** checks if the current byte value is below 0x80 */
	private boolean isSingleByte() {
		if (currentByte >= 0 && currentByte < 0x80)
			return true;
		else
			return false;
	}

	/** saves the next byte in the packet and updates the checksum */
	private boolean readByte() throws IOException {
		int rc = input.read();

		if (rc < 0 || rc > 256) {
			return false;
		} else {
			currentByte = (byte) rc;
			checksum = (byte) ((rc ^ checksum) & 0xFF);
			return true;
		}
	}

	@Override
	public void run() {
		log.info("BlueCheck receiver thread started");
		running.set(true);

		try {
			for (;;) {
				int rc;

				listener.onBusyStatus(false);
				rc = input.read();
				listener.onBusyStatus(true);
				log.debug("receive started");

				// -1 means end of stream in Java!
				if (rc < 0 || rc > 256) {
					break;
				}

				// we handle only packets that start with 0x02 or a simple ACK response byte (0x06)
				if (rc == 6) {
					listener.onResponse();
					continue;
				} else if (rc != 2) {
					continue;
				}

				// this is a possible packet start, so getting the command byte
				rc = input.read();
				if (rc < 0 || rc > 256) {
					break;
				}

				final BlueCheck.Command command = BlueCheck.Command.fromCode((byte) rc);
				if (command == null)
					continue;

				checksum = (byte) rc;
				boolean headerOk = false;

				headerBlock: {
					// getting the length of the payload
					if (!readByte())
						break headerBlock;

					// long lengths are introduced by 0xFF (2-byte length) or 0xFF 0xFF 0xFF (4-byte length)
					int offset;

					if ((currentByte & 0xFF) == 0xFF) {
						// 0xFF means a long header, reading the next byte
						if (!readByte())
							break headerBlock;

						if ((currentByte & 0xFF) == 0xFF) {
							// 0xFF 0xFF means HUGE long header (4 bytes to read), first reading the next one
							if (!readByte() || (currentByte & 0xFF) != 0xFF)
								break headerBlock;

							// reading a 32-bit int (least significant byte first)
							payloadLength = 0;
							for (int shift = 0;;) {
								if (!readByte())
									break headerBlock;
								else if (shift == 24 && !isSingleByte())
									break headerBlock;

								payloadLength |= (currentByte & 0xFF) << shift;
								if ((shift += 8) >= 32)
									break;
							}

							// the length field took 7 bytes
							offset = 7;
						} else {
							// this is the low byte of the length
							final int value = currentByte & 0xFF;

							// next we expect the high byte, which must be below 0x80
							if (!readByte() || !isSingleByte())
								break headerBlock;

							payloadLength = value | ((currentByte & 0xFF) << 8);

							// the length field took 3 bytes
							offset = 3;
						}
					} else if (isSingleByte()) {
						payloadLength = (currentByte & 0xFF);

						// the length field took 1 byte
						offset = 1;
					} else {
						break headerBlock;
					}

					final int paddedLength = offset + 1 + payloadLength;

					if (paddedLength > 3072) {
						// only the part that fits into the first 3072-byte block is read now
						offset++;
						bytesToRead = 3072 - offset;
					} else {
						bytesToRead = payloadLength;
					}

					// the reconstruction is over, we're ready for the body now
					headerOk = bytesToRead != 0;
				}

				if (!headerOk || !readByte())
					continue;

				// sequence number and status
				final byte sequence = currentByte;

				if (!readByte() || !readByte())
					continue;

				// status byte
				final byte status = currentByte;

				// the three bytes just read are counted in the stated length
				bytesToRead -= 3;
				payloadLength -= 3;

				// packets with invalid lengths are skipped
				if (bytesToRead < 0 || payloadLength < 0 || bytesToRead >= 0x40000000 || payloadLength >= 0x40000000)
					continue;

				// packet information has been decoded to this point, now let's allocate the buffer for the first block;
				// it is grown as the following blocks actually arrive
				buffer = new byte[bytesToRead];
				bufferOffset = 0;

				while (bytesToRead > 0) {
					final int rxBytes = input.read(buffer, bufferOffset, bytesToRead);

					if (rxBytes < 0 || rxBytes > bytesToRead)
						break;

					bytesToRead -= rxBytes;
					payloadLength -= rxBytes;
					bufferOffset += rxBytes;
				}

				// the first block could not be read completely
				if (bytesToRead > 0)
					break;

				// the checksum must match before the packet is acknowledged
				updateChecksum(0);

				rc = input.read();
				if (rc < 0 || rc > 256)
					break;
				else if (rc != (checksum & 0xFF))
					continue;

				listener.sendAck();
				log.debug("ACK sent");

                /** Up to now we have only received the first, buffered, amount of bytes. Payload may be significantly
                 * larger. The rest is sent in blocks of up to 3072 bytes. Keep going until reaching the stated payload length. */
                nextBlock: while(payloadLength > 0) { 
                    rc = input.read();

                    if(rc != 2) {
                        break;
                    }

                    rxBlock: {
                        int bytes = payloadLength > 3072 ? 3072 : payloadLength;
                        int offset = bufferOffset;

                        if(buffer.length < offset + bytes) {
                            buffer = Arrays.copyOf(buffer, Math.min(offset + payloadLength, Math.max(offset + bytes, buffer.length * 2)));
                        }

                        while(bytes > 0) {
                            rc = input.read(buffer, offset, bytes);

                            if(rc < 0 || rc > bytes) {
                                break rxBlock;
                            }

                            offset += rc;
                            bytes -= rc;
                            payloadLength -= rc;
                        }

                        if(bytes > 0) {
                            break rxBlock;
                        }

                        // the block checksum covers the bytes of this block only
                        checksum = buffer[bufferOffset];
                        final int blockStart = bufferOffset;
                        bufferOffset = offset;
                        updateChecksum(blockStart + 1);

                        rc = input.read();
                        if(rc < 0 || rc != (checksum & 0xFF)) {
                            break rxBlock;
                        }

                        listener.sendAck();
                        continue nextBlock;
                    }
                    
                    break;
                }

                if (payloadLength > 0)
					continue;
                
                
                log.debug("Got packet of type {}", command);
				listener.onPacket(new Packet(command, sequence, status, buffer));

				buffer = null;
			}

			// the stream has ended, now let's inform the listener
			listener.onBusyStatus(false);
		} catch (Exception e) {
			if (listener.isActive()) {
				log.error("Error in BlueCheck receiver thread", e);
			}
		}

		log.info("BlueCheck receiver thread exiting");
		buffer = null;
		running.set(false);
	}

	private void updateChecksum(int offset) {
		while (offset < bufferOffset)
			checksum = (byte) (((checksum & 0xFF) ^ (buffer[offset++] & 0xFF)));
	}

}
