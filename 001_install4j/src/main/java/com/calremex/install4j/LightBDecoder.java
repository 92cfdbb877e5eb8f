/*
 * Decodes bencoded data by recursive descent: decodeStream reads the first byte, decode picks a
 * dictionary, list, integer or byte string from that byte and recurses for nested values, and
 * readNumber collects the digits of integers and string lengths. Only a top-level dictionary is
 * accepted, and bytes after it stay unread.
 */
package com.calremex.install4j;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A small bencode decoder for reading the client's azureus.config: byte strings
 * come back as byte[], integers as Long, lists as List and dictionaries as Map
 * with String keys.
 */
public class
LightBDecoder
{
	public Map
	decodeStream(
		InputStream	is )

		throws IOException
	{
		Object o = decode( is, is.read());

		if ( !( o instanceof Map )){

			throw( new IOException( "not a bencoded dictionary" ));
		}

		return( (Map)o );
	}

	private Object
	decode(
		InputStream	is,
		int			c )

		throws IOException
	{
		if ( c == 'd' ){

			Map map = new HashMap();

			for ( c = is.read(); c != 'e'; c = is.read()){

				Object key = decode( is, c );

				if ( !( key instanceof byte[] )){

					throw( new IOException( "dictionary key is not a string" ));
				}

				// ISO-8859-1 maps each byte to one char, so keys keep their bytes; a repeated key
				// overwrites the earlier value.
				map.put( new String( (byte[])key, "ISO-8859-1" ), decode( is, is.read()));
			}

			return( map );

		}else if ( c == 'l' ){

			List list = new ArrayList();

			for ( c = is.read(); c != 'e'; c = is.read()){

				list.add( decode( is, c ));
			}

			return( list );

		}else if ( c == 'i' ){

			return( new Long( readNumber( is, "", 'e' )));

		}else if ( c >= '0' && c <= '9' ){

			// The digit that chose this branch seeds the length: for "4:spam", '4' with nothing
			// more before ':' gives 4, and then exactly four bytes are read.
			long len = readNumber( is, String.valueOf( (char)c ), ':' );

			if ( len > Integer.MAX_VALUE ){

				throw( new IOException( "string too long" ));
			}

			byte[] bytes = new byte[(int)len];

			new DataInputStream( is ).readFully( bytes );

			return( bytes );
		}

		throw( new IOException( c < 0 ? "unexpected end of stream" : "unexpected byte " + c ));
	}

	private long
	readNumber(
		InputStream	is,
		String		digits,
		char		end )

		throws IOException
	{
		for ( int c = is.read(); c != end; c = is.read()){

			if ( c < 0 ){

				throw( new IOException( "unexpected end of stream" ));
			}

			digits += (char)c;
		}

		try{
			return( Long.parseLong( digits ));

		}catch( NumberFormatException e ){

			throw( new IOException( "bad number '" + digits + "'" ));
		}
	}
}
