/*
 * dsp runtime: the types and calls generated components use.
 * Generated for ${typeName}.
 */
#ifndef DSP_COMMON_H
#define DSP_COMMON_H

#include <stdlib.h>
#include <string.h>
#include <math.h>

#ifndef PI
#define PI 3.14159265358979323846
#endif

/* control display modes */
enum { DISPLAY_PORT, DISPLAY_POT, DISPLAY_SWITCH, DISPLAY_PROPERTY, DISPLAY_AUTOEXPORT };

/* an input or output of a component */
typedef struct dsp_port {
	float value;
	const char* name;
	const char* description;
} dsp_port;

/* a control; changed is called by dsp_setControl */
typedef struct dsp_control {
	float value;
	const char* name;
	const char* description;
	float min, max, def;
	int numStates;
	const char** stateNames;
	int displayMode;
	void (*changed)( void* component, struct dsp_control* c );
} dsp_control;

/* audio data: len interlaced samples of channels channels */
typedef struct {
	float* buffer;
	int len;
	int channels;
	int sampleRate;
} buffer;

/* ARGB pixels */
typedef struct {
	int* data;
	int w;
	int h;
} image;

/* the drawing surface of a component view: w x h ARGB pixels */
typedef struct {
	int w;
	int h;
	int* data;
} gcontext;

dsp_port* dsp_makePort( const char* name, const char* description );
dsp_control* dsp_makeControl( const char* name, const char* description, float min, float max, float def,
		float val, int numStates, int displayMode, void (*changed)( void* component, dsp_control* c ) );
void dsp_setControl( void* component, dsp_control* c, float value );
gcontext* dsp_makeContext( int w, int h );

/* memory */
float* dsp_makeFloat( int n );
double* dsp_makeDouble( int n );
int* dsp_makeInt( int n );
buffer dsp_makeBuffer( void );
image dsp_makeImage( gcontext* context, int w, int h );
void dsp_makeFree( void* p );
void dsp_makeFreeBuffer( buffer b );
void dsp_makeFreeImage( image i );

/* host */
void dsp_setTempo( double tempo );
double getTempo( void* component );
double dsp_random( void );

/* drawing */
int makeColorPalInt( gcontext* context, int palette, int index );
void fillRect( gcontext* context, float x, float y, float w, float h, int argb );
void drawRect( gcontext* context, float x, float y, float w, float h, int argb );
void fillRoundRect( gcontext* context, float x, float y, float w, float h, float arc, int argb );
void gradientFillRoundRect( gcontext* context, float x, float y, float w, float h, float arc,
		float x2, float y2, int c1, float x3, float y3, int c2 );
void drawLine( gcontext* context, float x1, float y1, float x2, float y2, float width, int argb );
void commitImage( gcontext* context, image img );
void drawImage( gcontext* context, float x, float y, image img );

/* scripts call #math:random, which is 0..1 as in Java */
#define random() dsp_random()

#endif
