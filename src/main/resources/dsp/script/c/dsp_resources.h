/*
 * dsp runtime: resources and attributes of the component.
 * Generated for ${typeName}.
 */
#ifndef DSP_RESOURCES_H
#define DSP_RESOURCES_H

#include "dsp_common.h"

/* resource types, in the order of the resource type enum: String, Audio, RawFile */
enum { DSP_RES_STRING, DSP_RES_AUDIO, DSP_RES_RAWFILE };

typedef struct {
	int id;
	const char* name;
	int type;
	const char* design;
	const char* resolved;
	int size;
} dsp_resource;

typedef struct {
	const char* name;
	const char* value;
} dsp_attribute;

/* both tables end with an entry whose name is NULL; the component source defines them */
extern dsp_resource dsp_resources[];
extern dsp_attribute dsp_attributes[];

/* audio of the resource: its resolved file, a .raw audio file */
buffer dsp_getresource_audio( int id );

int dsp_attr_int( const char* name );
buffer dsp_attr_floatArray( const char* name );

#endif
