/*
 * dsp runtime: ports, controls, memory, host values and software drawing.
 * Generated for ${typeName}.
 */
#include "dsp_common.h"

static double dsp_tempo = 120.;

dsp_port* dsp_makePort( const char* name, const char* description ) {
	dsp_port* p = (dsp_port*) calloc( 1, sizeof( dsp_port ) );
	p->name = name;
	p->description = description;
	return p;
}

dsp_control* dsp_makeControl( const char* name, const char* description, float min, float max, float def,
		float val, int numStates, int displayMode, void (*changed)( void* component, dsp_control* c ) ) {
	dsp_control* c = (dsp_control*) calloc( 1, sizeof( dsp_control ) );
	c->name = name;
	c->description = description;
	c->min = min;
	c->max = max;
	c->def = def;
	c->value = val;
	c->numStates = numStates;
	c->displayMode = displayMode;
	c->changed = changed;
	return c;
}

void dsp_setControl( void* component, dsp_control* c, float value ) {
	c->value = value;
	if ( c->changed != NULL ) c->changed( component, c );
}

gcontext* dsp_makeContext( int w, int h ) {
	gcontext* g = (gcontext*) calloc( 1, sizeof( gcontext ) );
	g->w = w;
	g->h = h;
	if ( w > 0 && h > 0 ) g->data = (int*) calloc( (size_t) w * h, sizeof( int ) );
	return g;
}

float* dsp_makeFloat( int n ) {
	return (float*) calloc( n > 0 ? n : 1, sizeof( float ) );
}

double* dsp_makeDouble( int n ) {
	return (double*) calloc( n > 0 ? n : 1, sizeof( double ) );
}

int* dsp_makeInt( int n ) {
	return (int*) calloc( n > 0 ? n : 1, sizeof( int ) );
}

buffer dsp_makeBuffer( void ) {
	buffer b;
	memset( &b, 0, sizeof( b ) );
	return b;
}

image dsp_makeImage( gcontext* context, int w, int h ) {
	image i;
	i.w = w;
	i.h = h;
	i.data = dsp_makeInt( w * h );
	return i;
}

void dsp_makeFree( void* p ) {
	free( p );
}

void dsp_makeFreeBuffer( buffer b ) {
	free( b.buffer );
}

void dsp_makeFreeImage( image i ) {
	free( i.data );
}

void dsp_setTempo( double tempo ) {
	dsp_tempo = tempo;
}

double getTempo( void* component ) {
	return dsp_tempo;
}

double dsp_random( void ) {
	return (double) rand() / ( (double) RAND_MAX + 1. );
}

/* ARGB palettes: Violet, Sky, Rosy, Leafy, Fire, Gray */
static const unsigned int dsp_palettes[6][8] = {
	{ 0xfffff0f5, 0xffe6e6fa, 0xffd8bfd8, 0xffdda0dd, 0xffda70d6, 0xff9932cc, 0xff9400d3, 0xffff00ff },
	{ 0xfff0ffff, 0xffb0e0e6, 0xff5f9ea0, 0xff00bfff, 0xff1e90ff, 0xffb0c4de, 0xff7b68ee, 0xffadd8e6 },
	{ 0xffffe4e1, 0xffdb7093, 0xffffb6c1, 0xffffc0cb, 0xffff7f50, 0xffe9967a, 0xffff1493, 0xffc71585 },
	{ 0xfff5fffa, 0xff66cdaa, 0xffadff2f, 0xff7fff00, 0xff98fb98, 0xff9acd32, 0xff2e8b57, 0xff00fa9a },
	{ 0xff330e00, 0xff661c00, 0xff992900, 0xffcc3700, 0xffff5800, 0xffff9200, 0xffffaf00, 0xffffcd00 },
	{ 0xffdcdcdc, 0xffd3d3d3, 0xff778899, 0xff696969, 0xff2f4f4f, 0xff708090, 0xff101010, 0xff000000 }
};

int makeColorPalInt( gcontext* context, int palette, int index ) {
	return (int) dsp_palettes[palette][index];
}

/* blends argb over the pixel by its alpha */
static void dsp_plot( gcontext* context, int x, int y, int argb ) {
	if ( context->data == NULL || x < 0 || y < 0 || x >= context->w || y >= context->h ) return;
	int* p = &context->data[x + y * context->w];
	unsigned int a = ( (unsigned int) argb >> 24 ) & 0xff;
	unsigned int res = 0xff000000;
	for ( int s = 0 ; s < 24 ; s += 8 ) {
		unsigned int src = ( (unsigned int) argb >> s ) & 0xff;
		unsigned int dst = ( (unsigned int) *p >> s ) & 0xff;
		res |= ( ( src * a + dst * ( 255 - a ) ) / 255 ) << s;
	}
	*p = (int) res;
}

/* true when (px,py) lies in the rectangle with corners rounded by arc */
static int dsp_inRound( float px, float py, float x, float y, float w, float h, float arc ) {
	float r = arc / 2.f;
	float cx = px < x + r ? x + r : ( px > x + w - r ? x + w - r : px );
	float cy = py < y + r ? y + r : ( py > y + h - r ? y + h - r : py );
	return ( px - cx ) * ( px - cx ) + ( py - cy ) * ( py - cy ) <= r * r;
}

void fillRect( gcontext* context, float x, float y, float w, float h, int argb ) {
	for ( int j = (int) y ; j < (int) ( y + h ) ; j++ )
		for ( int i = (int) x ; i < (int) ( x + w ) ; i++ )
			dsp_plot( context, i, j, argb );
}

void drawRect( gcontext* context, float x, float y, float w, float h, int argb ) {
	drawLine( context, x, y, x + w, y, 1.f, argb );
	drawLine( context, x + w, y, x + w, y + h, 1.f, argb );
	drawLine( context, x + w, y + h, x, y + h, 1.f, argb );
	drawLine( context, x, y + h, x, y, 1.f, argb );
}

void fillRoundRect( gcontext* context, float x, float y, float w, float h, float arc, int argb ) {
	for ( int j = (int) y ; j < (int) ( y + h ) ; j++ )
		for ( int i = (int) x ; i < (int) ( x + w ) ; i++ )
			if ( dsp_inRound( i + .5f, j + .5f, x, y, w, h, arc ) ) dsp_plot( context, i, j, argb );
}

/* the colour goes from c1 at (x2,y2) to c2 at (x3,y3) */
void gradientFillRoundRect( gcontext* context, float x, float y, float w, float h, float arc,
		float x2, float y2, int c1, float x3, float y3, int c2 ) {
	float dx = x3 - x2, dy = y3 - y2;
	float len2 = dx * dx + dy * dy;
	for ( int j = (int) y ; j < (int) ( y + h ) ; j++ ) {
		for ( int i = (int) x ; i < (int) ( x + w ) ; i++ ) {
			if ( !dsp_inRound( i + .5f, j + .5f, x, y, w, h, arc ) ) continue;
			float t = len2 > 0 ? ( ( i - x2 ) * dx + ( j - y2 ) * dy ) / len2 : 0.f;
			if ( t < 0 ) t = 0;
			if ( t > 1 ) t = 1;
			unsigned int res = 0;
			for ( int s = 0 ; s < 32 ; s += 8 ) {
				float a = (float) ( ( (unsigned int) c1 >> s ) & 0xff );
				float b = (float) ( ( (unsigned int) c2 >> s ) & 0xff );
				res |= ( (unsigned int) ( a + t * ( b - a ) ) & 0xff ) << s;
			}
			dsp_plot( context, i, j, (int) res );
		}
	}
}

void drawLine( gcontext* context, float x1, float y1, float x2, float y2, float width, int argb ) {
	float dx = x2 - x1, dy = y2 - y1;
	int steps = (int) ( fabs( dx ) > fabs( dy ) ? fabs( dx ) : fabs( dy ) ) + 1;
	int half = (int) ( width / 2.f );
	for ( int k = 0 ; k <= steps ; k++ ) {
		int px = (int) ( x1 + dx * k / steps );
		int py = (int) ( y1 + dy * k / steps );
		for ( int j = -half ; j <= half ; j++ )
			for ( int i = -half ; i <= half ; i++ )
				dsp_plot( context, px + i, py + j, argb );
	}
}

void commitImage( gcontext* context, image img ) {
	/* the pixels are drawn straight from the image data, nothing to upload */
}

void drawImage( gcontext* context, float x, float y, image img ) {
	for ( int j = 0 ; j < img.h ; j++ )
		for ( int i = 0 ; i < img.w ; i++ )
			dsp_plot( context, (int) x + i, (int) y + j, img.data[i + j * img.w] );
}
