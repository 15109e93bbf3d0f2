/*
 * dsp runtime: resources and attributes of the component.
 * Generated for ${typeName}.
 */
#include <stdio.h>
#include "dsp_resources.h"

static dsp_resource* dsp_findResource( int id ) {
	for ( int i = 0 ; dsp_resources[i].name != NULL ; i++ )
		if ( dsp_resources[i].id == id ) return &dsp_resources[i];
	return NULL;
}

static int dsp_readInt( FILE* f ) {
	unsigned char b[4];
	if ( fread( b, 1, 4, f ) != 4 ) return 0;
	return (int) ( ( (unsigned int) b[0] << 24 ) | ( (unsigned int) b[1] << 16 ) | ( (unsigned int) b[2] << 8 ) | b[3] );
}

/* .raw: big endian ints sample rate, channels, length, then length samples as fixed point 8.24 */
buffer dsp_getresource_audio( int id ) {
	buffer b = dsp_makeBuffer();
	dsp_resource* r = dsp_findResource( id );
	if ( r == NULL || r->resolved == NULL ) return b;
	FILE* f = fopen( r->resolved, "rb" );
	if ( f == NULL ) return b;
	b.sampleRate = dsp_readInt( f );
	b.channels = dsp_readInt( f );
	b.len = dsp_readInt( f );
	b.buffer = dsp_makeFloat( b.len );
	for ( int i = 0 ; i < b.len ; i++ )
		b.buffer[i] = (float) ( dsp_readInt( f ) / 16777216. );
	fclose( f );
	return b;
}

static const char* dsp_findAttribute( const char* name ) {
	for ( int i = 0 ; dsp_attributes[i].name != NULL ; i++ )
		if ( strcmp( dsp_attributes[i].name, name ) == 0 ) return dsp_attributes[i].value;
	return NULL;
}

int dsp_attr_int( const char* name ) {
	const char* v = dsp_findAttribute( name );
	return v == NULL ? 0 : (int) atof( v );
}

/* numbers separated by commas or blanks, as one channel */
buffer dsp_attr_floatArray( const char* name ) {
	buffer b = dsp_makeBuffer();
	const char* v = dsp_findAttribute( name );
	b.channels = 1;
	if ( v == NULL ) {
		b.buffer = dsp_makeFloat( 0 );
		return b;
	}
	int n = 0;
	const char* p = v;
	char* end;
	while ( strtod( p, &end ), end != p ) {
		n++;
		p = end;
		while ( *p == ',' || *p == ' ' || *p == '\t' || *p == '\n' ) p++;
	}
	b.buffer = dsp_makeFloat( n );
	b.len = n;
	p = v;
	for ( int i = 0 ; i < n ; i++ ) {
		b.buffer[i] = (float) strtod( p, &end );
		p = end;
		while ( *p == ',' || *p == ' ' || *p == '\t' || *p == '\n' ) p++;
	}
	return b;
}
