package com.ellefen.util;

 /*
 *  <code>UtilIntelligentBufferingDataProvider</code> is a wrapper class for UtilDataProvider's.
 * This class takes an existing UtilDataProvider object and takes a size (in Kilobytes) that
 * specifies the maximum size of the buffer that is used.
 * Bytes can be pushed back and are returned before any other data. You can also tell this
 * object to read in all the data from the underlying UtilDataProvider; buffered data is
 * then returned before data from the underlying UtilDataProvider.
 */

public class UtilIntelligentBufferingDataProvider implements UtilDataProvider
{
        static String footprint = "$Revision:   3.1.1.0  $";

	/**
	 * buffSizeInKb is used only when bufferAllData first creates the queue.
	 */
	int buffSizeInKb;
	UtilDataProvider dataProvider;  //source of data (underlying input stream)
	UtilBufferedDataQueue buffer;  //buffer we use to hold all the data.

        //
        //The pushed byte variables get rid of the need to implement the pushback functionality in this object and every subclass. We can now do it in one place. 
        //

        //array of pushed bytes. we store them off into this array when pushByte is called.
        private byte[] pushedBytes;

        //number of bytes that are currently in the pushedBytes array. 
        private int numPushedBytes;

        //The number of elements to increment the pushedBytes array size by, if it is full and we try to push another byte. 
        static final int pushedBytesArrayIncrementSize=10;


 /**
   * Creates a wrapper around the given UtilDataProvider.
   *
   * @param buffSizeInKb: The maximum size of the buffer created, if buffering is needed.
   * @param dataProvider: the UtilDataProvider to use in retrieving the data.
   */
	public UtilIntelligentBufferingDataProvider(UtilDataProvider dataProvider, int buffSizeInKb)
	{
		this.buffSizeInKb = buffSizeInKb;
		this.dataProvider = dataProvider;
		this.buffer = null;	//No buffer is created when first started - will be created if needed.

                // numPushedBytes starts at 0, so the reads never touch the null array before the
                // first push.
                this.pushedBytes = null;        //The pushed bytes array -- start with null
	}

     /**
       * Push one byte back.
       * If there are too many pushed bytes, this function will dynamically create a larger array to hold them.
       */
     public void pushByte(byte b) throws UtilException
     {
     	// The array grows 10 slots at a time. For example, pushing an 11th byte grows it from 10
     	// to 20 slots.
     	if (pushedBytes == null)
			{
                //This is the case when this is the first time invoked.
        		pushedBytes = new byte[pushedBytesArrayIncrementSize];
        		numPushedBytes = 0; //no bytes pushed yet
        	}
			else if (numPushedBytes == pushedBytes.length)
			{ 
				//Get a temporary pointer 
				byte[] tempBytes = new byte[numPushedBytes + pushedBytesArrayIncrementSize];
				
				//Copy the existing pushed bytes to this array
				System.arraycopy(pushedBytes,0,tempBytes,0,numPushedBytes);

				//set the pushedBytes array to the bigger array
				pushedBytes = tempBytes;
			}

             //store the byte at the next free slot and then increment the count of pushed bytes.
         	 pushedBytes[numPushedBytes++] = b; 
		}
		
		
     /**
       * This causes all data that currently is unread from the UtilDataProvider to be
       * read from the UtilDataProvider and stored internally.  This allows the caller
       * to release the original UtilDataProvider.  We will have a local copy of all
       * the data (buffered in at this time).
       */

     public boolean bufferAllData() throws UtilException
		{
				//Create the buffered queue if it doesn't exist yet
				if (buffer == null)
				{
					buffer = new UtilBufferedDataQueue(buffSizeInKb);
				}

		

			// After this call, reads take pushed bytes first, then the queue while it has bytes,
			// and only then dataProvider. An existing queue is reused.
			return buffer.bufferAllData(dataProvider);
		}	

     /**
       * Get byte functionality for an IntelligentBufferingDataProvider. If no byte exists to be
       * read, a UtilException will be thrown.
       */
	public byte getByte() throws UtilException
	{
		byte[] b = new byte[1];
		
		//Check pushedBytes first.
		if(numPushedBytes > 0)
		{
			// Pushed bytes come back last-in first-out, so bytes must be pushed in reverse of
			// their read order to be re-read in their original order.
			return pushedBytes[--numPushedBytes]; //return the most recently pushed byte.
		}
		else if(buffer != null && buffer.numBufferedBytes() > 0) 	//we already have buffered bytes, so use those until it's done.	
		{
			buffer.read(b, 0, 1);	//may get utilexception and have it propagate
		}
		else
		{
			return dataProvider.getByte(); //use the underlying data providers's methods if we are not buffering yet.
		}

		return b[0];  //return the found byte
	}

   /**
     * Array of Bytes functionality for the Intelligent Buffering Data Provider class. It returns
     * pushed back bytes first, then buffered bytes, and then reads from the underlying
     * UtilDataProvider. A NO_MORE_DATA_TO_READ exception from the underlying UtilDataProvider
     * is not thrown if bytes were already read from the buffer.
     */
	public int getArrayOfBytes(byte[] bytes, int offset, int numBytes) throws UtilException
	{

		//Verify arguments are good
		if (numBytes <= 0)
		{
			return 0;
		}


		int bytesRead=0; //haven't read any bytes yet.
		
		//Check pushed bytes first.
		if(numPushedBytes > 0) //we have a non-zero number of old pushed back bytes.
		{
			int numBytesToCopy=Math.min(numBytes, numPushedBytes); //either the number requested or the number I have, whichever is lower.
		
            for (int i=0; i<numBytesToCopy; i++) {
                 // The array path keeps the same last-in first-out order as getByte.
                 bytes[offset+i] = pushedBytes[--numPushedBytes];
            }

			numBytes -= numBytesToCopy; //see if we have any more to fulfill from the buffer
			bytesRead = numBytesToCopy; //count them; later reads go past them
		}



		//If there are still more to be satisfied, see if we have already buffered
		//something previously and can the data from there.
		if (numBytes > 0 && buffer != null && buffer.numBufferedBytes() > 0)
		{
			// The buffer may return fewer bytes than requested. Whatever remains is read from
			// dataProvider right after them.
			int numBytesRead = buffer.read(bytes, offset + bytesRead, numBytes);
			bytesRead = bytesRead + numBytesRead;
			numBytes -= numBytesRead;
		}

         //If not, call the underlying method and read in the  data.

        if (numBytes > 0)
		{

                try {
                   // Underlying data is placed after the pushed and buffered bytes already copied.
                   bytesRead = bytesRead + dataProvider.getArrayOfBytes(bytes, offset + bytesRead, numBytes);
                } catch (UtilException e) {
                   // End of data after a partial read returns the short count instead of throwing.
                   // Any other reason, or end of data with nothing read, is rethrown.
                   if ((e.getReason() == UtilLocalMessages.NO_MORE_DATA_TO_READ)  &&  (bytesRead != 0)) {
                       ;
                   } else throw e; //re-throw exception if no bytes were read or it's not a NO_MORE_DATA_TO_READ
                }
                

            }
	  
		return bytesRead;
	}


	/**
	 * Empty all buffers and clear the input stream.  Useful when you are
	 * using either a bufferedInputStream or a utilDataProvider that was
	 * created over a inputStream.
	 */
	public void empty() throws UtilException
	{
		//Empty all the buffers that we have created.
		if (buffer != null)
		{
			// Clearing the queue and the pushed bytes ensures that none of them reappear after
			// dataProvider is emptied.
			buffer.empty();
		}

		//empty the pushed bytes array
        numPushedBytes=0;
        
		// Read in remaining bytes without saving
		dataProvider.empty();
	}
	
	  /** 
	   * Receives data on the underlying data provider.
	   *
	   */
	  public void receive() throws UtilException
	  {
		  // Pushed bytes and buffered data are kept, so they are still returned before the newly
		  // received data.
		  dataProvider.receive();
	  }
}
