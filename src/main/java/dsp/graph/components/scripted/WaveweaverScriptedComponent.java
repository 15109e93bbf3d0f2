/*
 * Plays up to Triggers overlapping voices of one of four stored audio samples while the Trigger
 * input stays above 0.5. Each voice is pitched by Freq against Base and Octave, shaped by an
 * attack and decay ramp, and mixed into a left and a right output. init loads the samples and
 * builds a windowed-sinc lookup table. Each execute call detects gate edges, starts voices at
 * random intervals set by Aggr, and sums every live voice into one output frame. The voice slots
 * in trigs, the sample counter t and the hasSamples flag persist between calls, so init must run
 * before execute, and end frees what init and execute allocated.
 */
package dsp.graph.components.scripted;

import dsp.DspContext;
import dsp.func.FunctionManager;
import dsp.graph.ControlPort;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.res.Resource;
import dsp.runtime.buffer;
import dsp.runtime.gcontext;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.script.java.ScriptedComponentBase;

public class WaveweaverScriptedComponent extends ScriptedComponentBase {

	/**
	 * Taken from the context in init; the envelope lengths, the Aggr accumulator step and the Fade
	 * volume step are all scaled by it.
	 */
	float sampleRate;
	InputPort trigger;
	InputPort freq;
	OutputPort outl;
	OutputPort outr;
	ControlPort base;
	ControlPort triggers;
	ControlPort aggr;
	ControlPort attack;
	ControlPort decay;
	ControlPort spread;
	ControlPort function;
	ControlPort offset;
	ControlPort sample;
	ControlPort octave;
	Resource expansion_100001;
	Resource evolution_100000;
	Resource excursion_100003;
	Resource excession_100002;
	/**
	 * Sample index i is loaded from resource id 100000 + i, so 0 is Evolution, 1 Expansion, 2
	 * Excession and 3 Excursion, matching the order of the Sample switch names.
	 */
	int NUM_SAMPLES;
	/**
	 * Output sample counter, reset to 0 on each rising gate edge and raised by one at the end of
	 * every execute; a voice's age is t minus its trgTime.
	 */
	int t;
	/**
	 * Voice slots sized maxTriggers; a slot whose active is 0 is free, and findFreeTriggerSlot
	 * hands out the lowest free index.
	 */
	trigger[] trigs;
	buffer[] samples;
	/**
	 * Trigger input from the previous execute, compared with the current one to find rising and
	 * falling edges.
	 */
	float prev;
	/**
	 * -1 blocks new voices; a rising edge sets it to 0, each spawn adds one and each release takes
	 * one away. After a falling edge it can drop below -1 as voices finish, and spawning stays
	 * blocked until the next rising edge sets it to 0.
	 */
	int active;
	int maxTriggers;
	float[] resampled;
	/**
	 * Built by resample_sincinit: two header slots hold the parameters, then weights indexed by
	 * distance times sincTicksPerSample.
	 */
	float[] sincTable;
	int prevSample;
	/**
	 * Table entries per source sample of distance.
	 */
	int sincTicksPerSample;
	/**
	 * Kernel half-width in source frames on each side of the read position.
	 */
	int sincLenInSamples;
	int lastTrigger;
	/**
	 * Random build-up towards the next spawn. Only a successful spawn or a rising edge resets it,
	 * so while no slot is free it stays above 1 and the next freed slot is taken at once.
	 */
	double accumulator;
	/**
	 * 999 marks the samples array as loaded. Java starts the field at 0, so the first init loads
	 * the samples, and end sets it back to 0 after freeing them.
	 */
	int hasSamples;

	/**
	 * Declares the ports with their ranges and defaults, the four audio resources, and the script
	 * functions and trigger struct. Any exception while defining a function or the struct is
	 * rethrown unchecked, so construction fails.
	 */
	public WaveweaverScriptedComponent(final String aName) {
		super("Waveweaver", aName);
		trigger = defineInputPort("Trigger");
		trigger.setDescription("Component generates when Trigger > 0.5");
		trigger.setDataType(null);
		freq = defineInputPort("Freq");
		freq.setDescription("Input note frequency");
		freq.setDataType(null);
		outl = defineOutputPort("OutL");
		outl.setDescription("Output signal, left channel");
		outl.setDataType(null);
		outr = defineOutputPort("OutR");
		outr.setDescription("Output signal, right channel");
		outr.setDataType(null);
		base = defineControlPort("Base");
		base.setDescription("Sample original base note (freq)");
		base.setMinimumValue((float) 0.000000);
		base.setMaximumValue((float) 10000.000000);
		base.setDefaultValue((float) 880.000000);
		base.setPreferredDisplayMode(ControlPort.DisplayMode.POT);
		base.setDisplayMode(ControlPort.DisplayMode.POT);
		// Both sides are constants, so the test is false for a POT port; only the switch ports
		// below get steps and state names.
		if ( ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH ) {
			base.setSteps(0);
			base.setStateNames(makeArrayList(new String [] { }));
		}
		base.setValue((float) 880.000000);
		triggers = defineControlPort("Triggers");
		triggers.setDescription("Max number of triggers");
		triggers.setMinimumValue((float) 1.000000);
		triggers.setMaximumValue((float) 20.000000);
		triggers.setDefaultValue((float) 1.000000);
		triggers.setPreferredDisplayMode(ControlPort.DisplayMode.POT);
		triggers.setDisplayMode(ControlPort.DisplayMode.POT);
		if ( ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH ) {
			triggers.setSteps(0);
			triggers.setStateNames(makeArrayList(new String [] { }));
		}
		triggers.setValue((float) 1.000000);
		aggr = defineControlPort("Aggr");
		aggr.setDescription("Trigger aggression");
		aggr.setMinimumValue((float) 0.000000);
		aggr.setMaximumValue((float) 5.000000);
		aggr.setDefaultValue((float) 0.250000);
		aggr.setPreferredDisplayMode(ControlPort.DisplayMode.POT);
		aggr.setDisplayMode(ControlPort.DisplayMode.POT);
		if ( ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH ) {
			aggr.setSteps(0);
			aggr.setStateNames(makeArrayList(new String [] { }));
		}
		aggr.setValue((float) 0.250000);
		attack = defineControlPort("Attack");
		attack.setDescription("Attack on each trigger");
		attack.setMinimumValue((float) 0.000000);
		attack.setMaximumValue((float) 1.000000);
		attack.setDefaultValue((float) 0.100000);
		attack.setPreferredDisplayMode(ControlPort.DisplayMode.POT);
		attack.setDisplayMode(ControlPort.DisplayMode.POT);
		if ( ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH ) {
			attack.setSteps(0);
			attack.setStateNames(makeArrayList(new String [] { }));
		}
		attack.setValue((float) 0.100000);
		decay = defineControlPort("Decay");
		decay.setDescription("Decay on each trigger");
		decay.setMinimumValue((float) 0.000000);
		decay.setMaximumValue((float) 1.000000);
		decay.setDefaultValue((float) 0.250000);
		decay.setPreferredDisplayMode(ControlPort.DisplayMode.POT);
		decay.setDisplayMode(ControlPort.DisplayMode.POT);
		if ( ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH ) {
			decay.setSteps(0);
			decay.setStateNames(makeArrayList(new String [] { }));
		}
		decay.setValue((float) 0.250000);
		spread = defineControlPort("Spread");
		spread.setDescription("Spreading across spectrum");
		spread.setMinimumValue((float) 0.000000);
		spread.setMaximumValue((float) 1.000000);
		spread.setDefaultValue((float) 0.250000);
		spread.setPreferredDisplayMode(ControlPort.DisplayMode.POT);
		spread.setDisplayMode(ControlPort.DisplayMode.POT);
		if ( ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH ) {
			spread.setSteps(0);
			spread.setStateNames(makeArrayList(new String [] { }));
		}
		spread.setValue((float) 0.250000);
		function = defineControlPort("Function");
		function.setDescription("Sample function");
		function.setMinimumValue((float) 0.000000);
		function.setMaximumValue((float) 3.000000);
		function.setDefaultValue((float) 1.000000);
		function.setPreferredDisplayMode(ControlPort.DisplayMode.SWITCH);
		function.setDisplayMode(ControlPort.DisplayMode.SWITCH);
		if ( ControlPort.DisplayMode.SWITCH == ControlPort.DisplayMode.SWITCH ) {
			function.setSteps(4);
			function.setStateNames(makeArrayList(new String [] { "Loop",  "PingPong",  "RevLoop",  "Fade" }));
		}
		function.setValue((float) 0.000000);
		// execute compares this value with exactly 1 to start a voice at a random position; 0
		// starts it at the beginning.
		offset = defineControlPort("Offset");
		offset.setDescription("Where we play sample from");
		offset.setMinimumValue((float) 0.000000);
		offset.setMaximumValue((float) 1.000000);
		offset.setDefaultValue((float) 1.000000);
		offset.setPreferredDisplayMode(ControlPort.DisplayMode.SWITCH);
		offset.setDisplayMode(ControlPort.DisplayMode.SWITCH);
		if ( ControlPort.DisplayMode.SWITCH == ControlPort.DisplayMode.SWITCH ) {
			offset.setSteps(2);
			offset.setStateNames(makeArrayList(new String [] { "Start",  "Random" }));
		}
		offset.setValue((float) 1.000000);
		sample = defineControlPort("Sample");
		sample.setDescription("Base sample");
		sample.setMinimumValue((float) 0.000000);
		sample.setMaximumValue((float) 3.000000);
		sample.setDefaultValue((float) 0.000000);
		sample.setPreferredDisplayMode(ControlPort.DisplayMode.SWITCH);
		sample.setDisplayMode(ControlPort.DisplayMode.SWITCH);
		if ( ControlPort.DisplayMode.SWITCH == ControlPort.DisplayMode.SWITCH ) {
			sample.setSteps(4);
			sample.setStateNames(makeArrayList(new String [] { "Evolution",  "Expansion",  "Excession",  "Excursion" }));
		}
		sample.setValue((float) 0.000000);
		octave = defineControlPort("Octave");
		octave.setDescription("Shift everything by octaves");
		octave.setMinimumValue((float) -3.000000);
		octave.setMaximumValue((float) 3.000000);
		octave.setDefaultValue((float) 0.000000);
		octave.setPreferredDisplayMode(ControlPort.DisplayMode.SWITCH);
		octave.setDisplayMode(ControlPort.DisplayMode.SWITCH);
		if ( ControlPort.DisplayMode.SWITCH == ControlPort.DisplayMode.SWITCH ) {
			// The seven steps map to the values -3 through 3 in order; execute divides Base by 2
			// raised to this value.
			octave.setSteps(7);
			octave.setStateNames(makeArrayList(new String [] { "-3",  "-2",  "-1",  "-0",  "1",  "2",  "3" }));
		}
		octave.setValue((float) 0.000000);
		// The ids 100000 to 100003 are what init requests by index, so the id, not the declaration
		// order, ties each file to a Sample switch position.
		expansion_100001 = new Resource("Audio","Expansion","class:dsp.graph.components.scripted.WaveweaverScriptedComponent:waveweaver-expansion.wav","");
		expansion_100001.setId(100001);
		defineResource(expansion_100001);
		evolution_100000 = new Resource("Audio","Evolution","class:dsp.graph.components.scripted.WaveweaverScriptedComponent:waveweaver-evolution.wav","");
		evolution_100000.setId(100000);
		defineResource(evolution_100000);
		excursion_100003 = new Resource("Audio","Excursion","class:dsp.graph.components.scripted.WaveweaverScriptedComponent:waveweaver-excursion.wav","");
		excursion_100003.setId(100003);
		defineResource(excursion_100003);
		excession_100002 = new Resource("Audio","Excession","class:dsp.graph.components.scripted.WaveweaverScriptedComponent:waveweaver-excession.wav","");
		excession_100002.setId(100002);
		defineResource(excession_100002);
		
		try {
			// Script versions of the private helper methods below; their names and the trigger
			// struct layout match the Java methods and the inner class.
			defineFunction(FunctionManager.defineAnonFunction("cloneBuffer","waveweaver",1,"buffer #cloneBuffer( buffer $b ) {\n\n  buffer $ret = #makeBuffer();\n  $ret.len = $b.len;\n  $ret.channels = $b.channels;\n  $ret.sampleRate = $b.sampleRate;\n  $ret.buffer = #makeFloat( $ret.len );\n  for ( int $i = 0 ; $i < $ret.len ; $i ++ ) {\n    $ret.buffer[$i] = $b.buffer[$i];\n  }\n  return $ret;\n}\n\n"));
			defineFunction(FunctionManager.defineAnonFunction("initTriggers","waveweaver",1,"void #initTriggers ( int $from , int $to ) {\n\n  for ( int $i = $from ; $i < $to ; $i ++ ) {\n    $trigs[ $i ] = #makeStructOnStack(trigger);\n    $trigs[ $i ].active = 0;\n    $trigs[ $i ].trgTime = 0;\n    $trigs[ $i ].volume = 0;\n    $trigs[ $i ].hasData = 0;\n  }\n}\n\n"));
			defineFunction(FunctionManager.defineAnonFunction("findFreeTriggerSlot","waveweaver",1,"int #findFreeTriggerSlot ( int $from , int $to ) {\n\n  for ( int $i = $from ; $i < $to ; $i ++ ) {\n    if ( $trigs[ $i ].active == 0 ) return $i;\n  }\n  return -1;\n}\n\n"));
			defineFunction(FunctionManager.defineAnonFunction("clearTriggers","waveweaver",1,"void #clearTriggers ( int $from , int $to ) {\n\n  for ( int $i = $from ; $i < $to ; $i ++ ) {\n    $trigs[ $i ].active = 0;\n    $trigs[ $i ].trgTime = 0;\n    $trigs[ $i ].volume = 0;\n    if ( $trigs[ $i ].hasData != 0 ) {\n      #makeFreeBuffer($trigs[ $i ].data);\n      $trigs[ $i ].hasData = 0;\n    }\n  }\n}\n\n"));
			defineFunction(FunctionManager.defineAnonFunction("clearTrigger","waveweaver",1,"void #clearTrigger ( int $i ) {\n\n  $trigs[ $i ].active = 0;\n  $trigs[ $i ].trgTime = 0;\n  $trigs[ $i ].volume = 0;\n  if ( $trigs[ $i ].hasData != 0 ) {\n    #makeFreeBuffer($trigs[ $i ].data);\n    $trigs[ $i ].hasData = 0;\n  }\n}\n\n"));
			defineFunction(FunctionManager.defineAnonFunction("computeGain","waveweaver",1,"float #computeGain ( int $t , float $attack, float $decay ) {\n\n  float $attackend = 5 * $attack * $sampleRate;\n  float $decaylen = 10 * $decay * $sampleRate;\n  if ( $t < $attackend ) {\n    return (float) $t / $attackend;\n  }\n  return 1.f - (float) ( $t - $attackend ) / $decaylen;\n}\n\n"));
			
			defineStruct(FunctionManager.defineAnonStruct("trigger","waveweaver",1,"struct trigger {\n  int $active;\n  int $trgTime;\n  float $freqRatio;\n  float $volume;\n  int $resampleLen;\n  int $hasData;\n  int $offset;\n  buffer $data;\n}\n"));
		
		} catch ( Exception e ) {
			throw new RuntimeException ( e );
		}
		
    setBenchComponent(false);
    setCanChangeBenchState(true);
  }

  /**
   * Sets up state that depends on the context: sample rate, sinc table, voice slots and, unless
   * they are already loaded, the four audio buffers. Port values are read first and written back
   * at the end, control ports only when they are not in PORT display mode.
   */
  public void init(DspContext ctx) {
    this.ctx = ctx;
    resolveResources(ctx);
    


	  trigger.getValue();
	  freq.getValue();
	  float $base = base.getValue();
	  float $triggers = triggers.getValue();
	  float $aggr = aggr.getValue();
	  float $attack = attack.getValue();
	  float $decay = decay.getValue();
	  float $spread = spread.getValue();
	  float $function = function.getValue();
	  float $offset = offset.getValue();
	  float $sample = sample.getValue();
	  float $octave = octave.getValue();
	  float $outl = outl.getValue();
	  float $outr = outr.getValue();
	  
// Must be set before any execute, because computeGain and the accumulator step both use it.
sampleRate=(float)ctx.getSampleRate();
      
NUM_SAMPLES=4;
t=0;
prev=0.0f;
prevSample=-1;
active=-1;
maxTriggers=50;
// All 50 slots get fresh trigger objects from initTriggers below; how many are used is set by the
// Triggers port, whose range tops out at 20.
trigs=new trigger[maxTriggers];
sincTicksPerSample=8;
sincLenInSamples=2;
// 8 entries per sample of distance and 2 samples on each side give a table of 8 * 3 = 24 weights
// after the 2 header slots.
sincTable=resample_sincinit(sincTicksPerSample,sincLenInSamples);
waveweaver_initTriggers(0,maxTriggers);
lastTrigger=0;
accumulator=0.0;
// Skipped when the samples are already loaded, so calling init again without end keeps the
// existing buffers.
if(((hasSamples!=999))){
samples=new buffer[NUM_SAMPLES];
{
final int _end=NUM_SAMPLES;
for(int i=0;i < _end; i++){
samples[i]=dsp_getresource_audio(100000+i);
}
}
hasSamples=999;
}
	  
	  outl.setValue($outl);
	  outr.setValue($outr);
	  if ( this.base.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
		this.base.setValue( $base );
  	  }
	  if ( this.triggers.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
		this.triggers.setValue( $triggers );
  	  }
	  if ( this.aggr.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
		this.aggr.setValue( $aggr );
  	  }
	  if ( this.attack.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
		this.attack.setValue( $attack );
  	  }
	  if ( this.decay.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
		this.decay.setValue( $decay );
  	  }
	  if ( this.spread.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
		this.spread.setValue( $spread );
  	  }
	  if ( this.function.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
		this.function.setValue( $function );
  	  }
	  if ( this.offset.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
		this.offset.setValue( $offset );
  	  }
	  if ( this.sample.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
		this.sample.setValue( $sample );
  	  }
	  if ( this.octave.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
		this.octave.setValue( $octave );
  	  }
  }

	/**
	 * Produces one stereo output frame per call.
	 */
	public void execute() {
	  float $trigger = trigger.getValue();
	  float $freq = freq.getValue();
	  float $base = base.getValue();
	  float $triggers = triggers.getValue();
	  float $aggr = aggr.getValue();
	  float $attack = attack.getValue();
	  float $decay = decay.getValue();
	  float $spread = spread.getValue();
	  float $function = function.getValue();
	  float $offset = offset.getValue();
	  float $sample = sample.getValue();
	  float $octave = octave.getValue();
	  float $outl = outl.getValue();
	  float $outr = outr.getValue();
	  
// Without loaded samples the method returns here, before any voice, counter or edge state changes.
if(((hasSamples!=999))){
$outl=0;
$outr=0;
return;
}
else {
// on or off?
if(((prev<0.5)&&(($trigger>=0.5)))){
// A rising edge stops all running voices, frees their copies and restarts timing, so each new gate
// starts from silence.
waveweaver_clearTriggers(0,maxTriggers);
active=0;
t=0;
lastTrigger=0;
accumulator=0.0;
}
else {
// A falling edge only blocks new voices; running voices keep playing until their envelopes end.
if(((prev>0.5)&&(($trigger<=0.5)))){
active=-1;
}
}
if((((active!=-1)&&((active<$triggers)))&&(($trigger>0.5)))){
final int timeSinceLastTrigger=(t-lastTrigger);
// Each call adds Aggr times a uniform random number divided by the sample rate, Aggr / (2 *
// sampleRate) on average. At 44100 Hz, Aggr 0.25 takes about 8 seconds on average to pass 1, and
// Aggr 5 about 0.4 seconds.
accumulator=(accumulator+(($aggr*(float)Math.random())/sampleRate));
// do we want a trigger?
if((((accumulator>1.0)||((active<1))))){
// Only the slots below (int) Triggers are searched. The result is -1 when all of them are busy,
// and then nothing starts this call.
int slot=waveweaver_findFreeTriggerSlot(0,(int)$triggers);
if(((slot>=0))){
// Each Octave step halves Base, which doubles the ratio and so raises playback by one octave.
final float localBase = $base/(float)Math.pow(2,$octave);
trigs[slot].active=1;
trigs[slot].trgTime=t;
// Voices start at half volume, so the peak gain of each voice is 0.5.
trigs[slot].volume=0.5f;
// The pitch ratio is freq * 2^octave / base plus a random part of up to ±spread / 2 of that. freq
// 440, base 880, octave 0 and spread 0.25 give 0.5 ± 0.0625.
trigs[slot].freqRatio=(float)(($freq/localBase)+((($freq*((float)Math.random()-.5))*$spread)/localBase));
// Each voice owns a private copy of the chosen sample, freed by clearTrigger or clearTriggers
// while hasData is 1. The Sample value is truncated to pick the index.
trigs[slot].data=waveweaver_cloneBuffer(samples[(int)$sample]);
// Output length in samples at this ratio: 88200 samples at ratio 0.5 give 176401.
trigs[slot].resampleLen=resample_resampleLen(trigs[slot].freqRatio,trigs[slot].data.len);
trigs[slot].hasData=1;
if(((1==$offset))){
// resampleLen counts interleaved samples, so for stereo the offset can reach twice the frame
// length; the modulo in each play mode wraps it.
trigs[slot].offset=(int)((((float)Math.random())*trigs[slot].resampleLen));
}
else {
trigs[slot].offset=0;
}
active=(active+1);
lastTrigger=t;
accumulator=0.0;
}
}
}
// The outputs are rebuilt from zero on each call as the sum of all live voices.
$outl=0;
$outr=0;
{
final float _end=$triggers;
for(int i=0;i < _end; i++){
if(((trigs[i].active!=1))){
continue;
}
// computeGain receives the voice age in samples; multiplying by volume lets Fade mode lower the
// gain independently of the envelope.
final float gain=(trigs[i].volume*waveweaver_computeGain((t-trigs[i].trgTime),$attack,$decay));
// A negative gain marks the end of the envelope or a Fade volume gone below zero. This is the only
// place a playing voice is released and its copy freed. NaN also passes this test.
if((!(gain>=0))){
// release this trigger
waveweaver_clearTrigger(i);
active=(active-1);
continue;
}
// Position in output frames since the voice began, shifted by its start offset.
final int pos=(int)(((t-trigs[i].trgTime)+trigs[i].offset));
int playpos=pos;
// Voice length in frames: 88200 stereo samples at ratio 0.5 give 176401 / 2 = 88200.
final int lenInFrames=(int)((trigs[i].resampleLen/trigs[i].data.channels));
// A Function value outside 0 to 3 leaves playpos equal to pos with no wrap, and sincexecInterlaced
// returns 0 once that passes the end of the data.
switch((int)($function)){
case 0: // loop
playpos=(pos%lenInFrames);
break;
case 1: // pingpong
// The pass number is pos / lenInFrames, truncated. With 100 frames, pos 150 is pass 1, which is
// odd, so playpos is 100 - 50 - 1 = 49; pos 250 is pass 2 and plays forward at 50.
final float round=((float)pos/(float)lenInFrames);
if(((((int)(round))%2)==1)){
// odd pass goes backward
playpos=((lenInFrames-(pos%lenInFrames))-1);
}
else {
playpos=(pos%lenInFrames);
}
break;
case 2: // revloop
// Mirrors the loop index, so pos 0 plays frame lenInFrames - 1.
playpos=((lenInFrames-(pos%lenInFrames))-1);
break;
case 3: // fade
playpos=(pos%lenInFrames);
// Lowers volume by a random amount averaging 0.5 / sampleRate per sample, so from 0.5 it reaches
// zero after about sampleRate samples, one second on average, unless the envelope ends first.
trigs[i].volume=(trigs[i].volume-((float)Math.random()/sampleRate));
break;
}
// Mono data feeds the same value to both outputs; data with a channel count other than 1 or 2 adds
// nothing.
if(((trigs[i].data.channels==1))){
final float smp=resample_sincexecInterlaced(sincTable,playpos,trigs[i].freqRatio,trigs[i].data.buffer,trigs[i].data.channels,trigs[i].data.len);
$outl=(float)($outl+((gain*smp)));
$outr=(float)($outr+((gain*smp)));
}
else {
if(((trigs[i].data.channels==2))){
// Stereo data is interleaved, so frame playpos sits at index 2 * playpos for the left channel and
// 2 * playpos + 1 for the right; sincexecInterlaced splits the index back into frame and channel.
final float smpl=resample_sincexecInterlaced(sincTable,(2*playpos),trigs[i].freqRatio,trigs[i].data.buffer,trigs[i].data.channels,trigs[i].data.len);
final float smpr=resample_sincexecInterlaced(sincTable,((2*playpos)+1),trigs[i].freqRatio,trigs[i].data.buffer,trigs[i].data.channels,trigs[i].data.len);
$outl=(float)($outl+((gain*smpl)));
$outr=(float)($outr+((gain*smpr)));
}
}
}
}
// t and prev advance only after every voice is mixed, so a voice started this call has age 0 and
// starts at zero gain unless Attack is 0.
t=(t+1);
prev=$trigger;
	  }

  // Writes the mixed frame out; the control ports get back the values read at the start, as in
  // init.
  outl.setValue($outl);
  outr.setValue($outr);
  if ( this.base.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
	this.base.setValue( $base );
  }
  if ( this.triggers.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
	this.triggers.setValue( $triggers );
  }
  if ( this.aggr.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
	this.aggr.setValue( $aggr );
  }
  if ( this.attack.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
	this.attack.setValue( $attack );
  }
  if ( this.decay.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
	this.decay.setValue( $decay );
  }
  if ( this.spread.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
	this.spread.setValue( $spread );
  }
  if ( this.function.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
	this.function.setValue( $function );
  }
  if ( this.offset.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
	this.offset.setValue( $offset );
  }
  if ( this.sample.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
	this.sample.setValue( $sample );
  }
  if ( this.octave.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
	this.octave.setValue( $octave );
  }
  }

  /**
   * Reads every port and the graphics size but draws nothing; the draw script passed in addScripts
   * is empty as well.
   */
  public void draw() {
	gcontext g = graphicsContext;
	int h = g.h;
	int w = g.w;
	trigger.getValue();
	freq.getValue();
	base.getValue();
	triggers.getValue();
	aggr.getValue();
	attack.getValue();
	decay.getValue();
	spread.getValue();
	function.getValue();
	offset.getValue();
	sample.getValue();
	octave.getValue();
	outl.getValue();
	outr.getValue();
  }

  /**
   * Delegates with a null context; end(DspContext) does not use its argument.
   */
  public void end() {
    end(null);
  }


  public void end(DspContext ctx) {
	// Clears all maxTriggers slots, not only the first Triggers, so every voice copy is freed
	// before the shared samples are.
	waveweaver_clearTriggers(0,maxTriggers);
if(((hasSamples==999))){
{
final int _end=NUM_SAMPLES;
for(int i=0;i < _end; i++){
makeFreeBuffer(samples[i]);
}
}
// Resetting the flag lets a later init load the samples again, and until then execute skips all
// voice work.
hasSamples=0;
}
  }

  /**
   * Gives the component model the script text for each phase (data, init, exec, draw and end),
   * together with the functions and struct registered in the constructor. The text carries the
   * same steps as the Java fields and methods of this class, and the draw script is empty.
   */
  protected void addScripts(ComponentModel cm) {
    StringBuilder _data = new StringBuilder();
	_data.append("\n");
	_data.append("\tint $NUM_SAMPLES;\n");
	_data.append("  \tint $t;\n");
	_data.append("  \ttrigger [] $trigs;\n");
	_data.append("  \tbuffer [] $samples;\n");
	_data.append("  \tfloat $prev;\n");
	_data.append("  \tint $active;\n");
	_data.append("  \tint $maxTriggers;\n");
	_data.append("  \tfloat[] $resampled;\n");
	_data.append("  \tfloat[] $sincTable;\n");
	_data.append("  \tint $prevSample;\n");
	_data.append("  \tint $sincTicksPerSample; \n");
	_data.append("  \tint $sincLenInSamples;\n");
	_data.append("  \tint $lastTrigger;\n");
	_data.append("  \tdouble $accumulator;\n");
	_data.append("  \tint $hasSamples;\n");
	_data.append("  \n");
	StringBuilder _init = new StringBuilder();
	_init.append("\n");
	_init.append("  \n");
	_init.append("  \t$NUM_SAMPLES = 4;\n");
	_init.append("  \t$t = 0;\n");
	_init.append("  \t$prev = 0;\n");
	_init.append("  \t$prevSample = -1;\n");
	_init.append("  \t$active = -1;\n");
	_init.append("  \t$maxTriggers = 50;\n");
	_init.append("  \t$trigs = #makeStructArray( waveweaver:trigger, $maxTriggers);\n");
	_init.append("  \t$sincTicksPerSample = 8; \n");
	_init.append("  \t$sincLenInSamples = 2;\n");
	_init.append("  \t$sincTable = #resample:sincinit($sincTicksPerSample, $sincLenInSamples );\n");
	_init.append("  \t#waveweaver:initTriggers( 0, $maxTriggers );\n");
	_init.append("  \t$lastTrigger = 0;\n");
	_init.append("  \t$accumulator = 0.;\n");
	_init.append("  \tif ( $hasSamples != 999 ) {\n");
	_init.append("\t  \t$samples = #makeStructArray( buffer, $NUM_SAMPLES);\n");
	_init.append("\t  \tfor ( int $i = 0 ; $i < $NUM_SAMPLES; $i ++ ) {\n");
	_init.append("\t\t  \t$samples[$i] = #resource:audio( 100000+ (int) $i );\n");
	_init.append("\t  \t}\n");
	_init.append("\t  \t$hasSamples = 999;\n");
	_init.append("\t }\n");
	_init.append("\t \n");
	_init.append("  \n");
	StringBuilder _exec = new StringBuilder();
	_exec.append("\n");
	_exec.append("  \n");
	_exec.append("  \n");
	_exec.append("    if ( $hasSamples != 999 ) {\n");
	_exec.append("    \t$outl = 0;\t\n");
	_exec.append("\t\t$outr = 0;\n");
	_exec.append("    \treturn;\n");
	_exec.append("    }\n");
	_exec.append("\t// on or off?\n");
	_exec.append("\tif ( $prev < 0.5 && $trigger >= 0.5 ) {\n");
	_exec.append("\t\t#waveweaver:clearTriggers(0, $maxTriggers);\n");
	_exec.append("\t\t$active = 0;\n");
	_exec.append("\t\t$t = 0;\n");
	_exec.append("\t\t$lastTrigger = 0;\n");
	_exec.append("\t\t$accumulator = 0.;\n");
	_exec.append("\t} else if ( $prev > 0.5 && $trigger <= 0.5 ) {\n");
	_exec.append("\t\t$active = -1;\n");
	_exec.append("\t}\n");
	_exec.append("\t\n");
	_exec.append("\tif ( $active != -1 && $active < $triggers && $trigger > 0.5 ) {\n");
	_exec.append("\t\tint $timeSinceLastTrigger = $t - $lastTrigger;\n");
	_exec.append("\t\t$accumulator += $aggr * #math:random() / $sampleRate;\n");
	_exec.append("\t\t\n");
	_exec.append("\t\n");
	_exec.append("\t\t// do we want a trigger?\n");
	_exec.append("\t\tif ( $accumulator > 1. || $active < 1 ) {\t\n");
	_exec.append("\t\t\tint $slot = #waveweaver:findFreeTriggerSlot(0, (int) $triggers);\n");
	_exec.append("\t\t\tif ( $slot >= 0 ) {\n");
	_exec.append("\t\t\t    float $localBase = $base / #math:pow(2, $octave);\n");
	_exec.append("\t\t\t    // setup trigger\n");
	_exec.append("\t\t\t\t$trigs[ $slot ].active = 1;\n");
	_exec.append("\t\t\t\t$trigs[ $slot ].trgTime = $t;\n");
	_exec.append("\t\t\t\t$trigs[ $slot ].volume = 0.5f;\n");
	_exec.append("\t\t\t\t$trigs[ $slot ].freqRatio = (float)( ( $freq / $localBase) + $freq * (#math:random()-.5) * $spread / $localBase);\n");
	_exec.append("\t\t\t\t$trigs[ $slot ].data = #waveweaver:cloneBuffer( $samples[(int)$sample] );\n");
	_exec.append("\t\t\t\t$trigs[ $slot ].resampleLen = #resample:resampleLen( $trigs[ $slot ].freqRatio , $trigs[ $slot ].data.len );\n");
	_exec.append("\t\t\t\t$trigs[ $slot ].hasData = 1;\n");
	_exec.append("\t\t\t\tif ( $offset == 1 ) {\n");
	_exec.append("\t\t\t\t\t$trigs[ $slot ].offset = (int)( #math:random() * $trigs[ $slot ].resampleLen ) ;\n");
	_exec.append("\t\t\t\t} else {\n");
	_exec.append("\t\t\t\t\t$trigs[ $slot ].offset = 0;\n");
	_exec.append("\t\t\t\t}\n");
	_exec.append("\t\t\t\t$active ++;\n");
	_exec.append("\t\t\t\t$lastTrigger = $t;\n");
	_exec.append("\t\t\t\t$accumulator = 0.;\n");
	_exec.append("\t\t\t}\n");
	_exec.append("\t\t}\n");
	_exec.append("\t} \n");
	_exec.append("\n");
	_exec.append("\t$outl = 0;\t\n");
	_exec.append("\t$outr = 0;\t\n");
	_exec.append("\tfor ( int $i = 0 ; $i < $triggers ; $i ++ ) {\n");
	_exec.append("\t\tif ( $trigs[ $i ].active != 1 ) continue;\n");
	_exec.append("\t\tfloat $gain = $trigs[ $i ].volume * #waveweaver:computeGain( $t - $trigs[ $i ].trgTime, $attack, $decay );\n");
	_exec.append("\t\tif ( !( $gain >= 0 ) ) {\n");
	_exec.append("\t\t   // release this trigger\n");
	_exec.append("\t\t   #waveweaver:clearTrigger( $i);\n");
	_exec.append("\t\t   $active -- ;\n");
	_exec.append("\t\t   continue;\n");
	_exec.append("\t\t}\n");
	_exec.append("\t\t\n");
	_exec.append("\t\tint $pos = (int) ( $t - $trigs[ $i ].trgTime + $trigs[ $i ].offset );\n");
	_exec.append("\n");
	_exec.append("//    \t<value val=\"0\" label=\"Loop\"/>\n");
	_exec.append("//\t\t<value val=\"1\" label=\"PingPong\"/>\n");
	_exec.append("//\t\t<value val=\"2\" label=\"RevLoop\"/>\n");
	_exec.append("//\t\t<value val=\"3\" label=\"Fade\"/>\n");
	_exec.append("\t\tint $playpos = $pos;\n");
	_exec.append("\t\tint $lenInFrames = (int) ( $trigs[ $i ].resampleLen / $trigs[ $i ].data.channels ) ;\n");
	_exec.append("\t\tswitch ( (int) $function ) {\n");
	_exec.append("\t\tcase 0: { // loop\n");
	_exec.append("\t\t\t$playpos = $pos % $lenInFrames;\n");
	_exec.append("\t\t\tbreak;\n");
	_exec.append("\t\t}\t\t\n");
	_exec.append("\t\tcase 1: { // pingpong\n");
	_exec.append("\t\t\tfloat $round = (float) $pos / (float) $lenInFrames;\n");
	_exec.append("\t\t\tif ( ((int) $round) % 2 == 1) {\n");
	_exec.append("\t\t\t\t// odd pass, we need to go backward\n");
	_exec.append("\t\t\t\t$playpos = $lenInFrames - $pos % $lenInFrames - 1;\n");
	_exec.append("\t\t\t} else {\n");
	_exec.append("\t\t\t\t// even pass, we need to go forward\n");
	_exec.append("\t\t\t\t$playpos = $pos % $lenInFrames;\n");
	_exec.append("\t\t\t}\n");
	_exec.append("\t\t\tbreak;\n");
	_exec.append("\t\t}\n");
	_exec.append("\t\tcase 2: { // revloop\n");
	_exec.append("\t\t\t$playpos = $lenInFrames - $pos % $lenInFrames - 1;\n");
	_exec.append("\t\t\tbreak;\n");
	_exec.append("\t\t}\n");
	_exec.append("\t\tcase 3: { // fade\n");
	_exec.append("\t\t\t$playpos = $pos % $lenInFrames;\n");
	_exec.append("\t\t\t$trigs[ $i ].volume -= #math:random() / $sampleRate;\n");
	_exec.append("\t\t\tbreak;\n");
	_exec.append("\t\t}\n");
	_exec.append("\t\t}\n");
	_exec.append("\t\t\n");
	_exec.append("\t\tif ( $trigs[ $i ].data.channels ==1 ) {\n");
	_exec.append("\t\t\tfloat $smp = #resample:sincexecInterlaced($sincTable, $playpos, $trigs[ $i ].freqRatio, \n");
	_exec.append("\t\t\t\t$trigs[ $i ].data.buffer, $trigs[ $i ].data.channels, $trigs[ $i ].data.len );\n");
	_exec.append("\t\t\t\n");
	_exec.append("\t\t\t$outl += $gain * $smp;\n");
	_exec.append("\t\t\t$outr += $gain * $smp;\n");
	_exec.append("\t\t}\n");
	_exec.append("\t\telse if ( $trigs[ $i ].data.channels ==2 ) {\n");
	_exec.append("\t\t\tfloat $smpl = #resample:sincexecInterlaced($sincTable, 2 * $playpos, $trigs[ $i ].freqRatio, \n");
	_exec.append("\t\t\t\t$trigs[ $i ].data.buffer, $trigs[ $i ].data.channels, $trigs[ $i ].data.len );\n");
	_exec.append("\t\t\tfloat $smpr = #resample:sincexecInterlaced($sincTable, 2 * $playpos + 1, $trigs[ $i ].freqRatio, \n");
	_exec.append("\t\t\t\t$trigs[ $i ].data.buffer, $trigs[ $i ].data.channels, $trigs[ $i ].data.len );\n");
	_exec.append("\t\t\t\n");
	_exec.append("\t\t\t$outl += $gain * $smpl;\n");
	_exec.append("\t\t\t$outr += $gain * $smpr;\n");
	_exec.append("\t\t}\n");
	_exec.append("\t}\n");
	_exec.append("\t\n");
	_exec.append("\t$t = $t + 1;\n");
	_exec.append("\t$prev = $trigger;\n");
	_exec.append("\t\n");
	_exec.append("  \n");
	StringBuilder _end = new StringBuilder();
	_end.append("\n");
	_end.append("  \n");
	_end.append("  \t#waveweaver:clearTriggers(0, $maxTriggers );\n");
	_end.append("  \tif ( $hasSamples == 999 ) {\n");
	_end.append("  \t  \tfor ( int $i = 0 ; $i < $NUM_SAMPLES; $i ++ ) {\n");
	_end.append("\t\t  \t#makeFreeBuffer($samples[$i]);\n");
	_end.append("\t  \t}\n");
	_end.append("\t  \t$hasSamples = 0;\n");
	_end.append("\t }\n");
	_end.append("\t \n");
	_end.append("  \n");
	StringBuilder _draw = new StringBuilder();
	cm.setData(new Script("data", _data.toString()));
	cm.setInit(new Script("init", _init.toString()));
	cm.setExec(new Script("exec", _exec.toString()));
	cm.setDraw(new Script("draw", _draw.toString()));
	cm.setEnd(new Script("end", _end.toString()));
	cm.setFunctions(getDefinedFunctions());
	cm.setStructs(getDefinedStructs());
  }

	/**
	 * One voice slot. active is 1 while playing; trgTime is t at spawn; freqRatio is source frames
	 * read per output frame; resampleLen is the output length in interleaved samples; hasData
	 * marks that data holds a copy that must be freed; offset is the start position added to the
	 * voice age.
	 */
	class trigger {
 int active ;
 int trgTime ;
 float freqRatio ;
 float volume ;
 int resampleLen ;
 int hasData ;
 int offset ;
 buffer data ;

	}
	
	
	
	/**
	 * Output length for inLen samples read at pitchFactor source samples per output sample, plus
	 * one for the last partial step; pitchFactor 2 turns 1000 into 501.
	 */
	private final int resample_resampleLen(float pitchFactor, int inLen) {
		return (int)(inLen/pitchFactor + 1);
	}
	
	/**
	 * Four-term cosine window over positions 0 to size - 1: a0 - a1 cos(x) + a2 cos(2x) - a3
	 * cos(3x) with x = 2 pi pos / (size - 1). The coefficients sum to 1, so it is 1.0 at the
	 * middle and about 0.00036 at both ends.
	 */
	private final double window_blackmanNuttall(double pos, double size) {
		size = size - 1.0d;
		double TAU = 6.283185307179586;
		double a0 = 0.3635819;
		double a1 = 0.4891775;
		double a2 = 0.1365995;
		double a3 = 0.0106411;
		
	
		// Each cosine is rounded to float before scaling, so the window has only float precision.
		a1 = a1*(float)Math.cos(TAU*pos/size);
		a2 = a2*(float)Math.cos(2*TAU*pos/size);
		a3 = a3*(float)Math.cos(3*TAU*pos/size);
		double win = a0 - a1;
		win += a2;
		win -= a3;
		return win;
	}
	
	/**
	 * Computes one output sample by summing the source samples of one channel, each weighted by
	 * the table entry for its distance from the exact source position. pos is an interleaved
	 * output index: pos / numChannels is the output frame and pos % numChannels the channel. The
	 * frame times pitchFactor is the fractional source position, and at most 2 * sincLenInSamples
	 * + 1 neighbours contribute.
	 */
	private final float resample_sincexecInterlaced(float[] sinc, int pos, float pitchFactor, float[] in, int numChannels, int inLen) {
		// the first two table slots hold the table parameters
		int sincTicksPerSample = (int)sinc[0];
	
		int sincLenInSamples = (int)sinc[1];
	
		int realLen = inLen / numChannels;
		int ch = pos % numChannels;
	
		float accuratePos =  pitchFactor * (pos/numChannels);
		int srcpos = (int) accuratePos;
	
		// At or past the last source frame the result is 0, which is how a voice goes silent past
		// the end of its data.
		if ( accuratePos >= realLen-1 ) {
			return 0f;
		}
	
		// The window runs from srcpos - 2 to srcpos + 2 with the default table. Clamping it to [0,
		// realLen - 1) keeps dei inside the buffer.
		int start = srcpos - sincLenInSamples;
		int end = srcpos + sincLenInSamples + 1;
	
		if ( start < 0 ) {
			start = 0;
		}
		if ( end >= realLen) {
			end = realLen -1 ;
		}
		float result = 0f;
		int index, dei;
		for ( int i = start ; i < end ; i ++ ) {
			// Distance times ticks, truncated, picks the nearest lower table entry with no
			// interpolation. With 8 ticks and accuratePos 10.3, frames 8 to 12 lie at distances
			// 2.3, 1.3, 0.3, 0.7 and 1.7, giving indices 18, 10, 2, 5 and 13. The largest distance
			// stays below sincLenInSamples + 1, so the index stays under the 24 weights.
			index = (int)(( accuratePos - i) * sincTicksPerSample);
			if (index < 0) 
				index = -index;
			dei = (numChannels*i) + ch;
			if ( dei < 0 || index + 2 < 0 ) 
				break;
			// The + 2 skips the two header slots.
			result += sinc[ index + 2] * in[ dei];
		}
		return result;
	}
	
	/**
	 * Allocates a new buffer with the same length, channel count and sample rate and copies all
	 * len floats, so voices can be freed without touching the loaded samples.
	 */
	private final buffer waveweaver_cloneBuffer(buffer b) {
		buffer ret = makeBuffer();
   ret.len = b.len;
   	ret.channels = b.channels;
		ret.sampleRate = b.sampleRate;    
    ret.buffer = makeFloat(ret.len);
   
for ( int i = 0 ; i < ret.len; i ++ ) {
  ret.buffer[ i] = b.buffer[ i];
     }
     return ret;
  }
	
	/**
	 * Builds the kernel table: entry k + 2 holds the windowed sinc at a distance of k /
	 * sincTicksPerSample source samples, for k from 0 to ticks * (len + 1) - 1.
	 */
	private final float[] resample_sincinit( int sincTicksPerSample, int sincLenInSamples) {
		int sincmapsize = sincTicksPerSample * (sincLenInSamples+1);
		
		// two extra slots in front store the table parameters
		float[] sincmap = makeFloat(sincmapsize + 2);
	
		sincmap[0]= sincTicksPerSample;
		sincmap[1]=  sincLenInSamples;
		
		double timeQuant = 1.0/sincTicksPerSample;
		double pi = 3.1415926535897;
		// Distance 0 is set to 1 directly, because sin(x) / x is 0 / 0 there.
		sincmap[2] = 1.0f;
		for (int i = 1 ; i < sincmapsize; i++) {
			// Passing sincmapsize + i into a window 2 * sincmapsize long samples its falling half,
			// from close to 1 near the centre down to near 0 at i = sincmapsize - 1, so the
			// weights taper towards the edge of the kernel.
			double w = window_blackmanNuttall(sincmapsize + i, 2d*sincmapsize);
			double pi_Fs_t = pi*i*timeQuant; 
			// sin(pi k / ticks) / (pi k / ticks) falls to about 0 at every whole-sample distance
			// (k = 8 and 16 with 8 ticks), so a source position on an exact frame returns nearly
			// that frame alone.
			double sinc = (float)Math.sin(pi_Fs_t)/pi_Fs_t;
			sincmap[i+2] = (float)(sinc*w);
		}
		return sincmap;
	}
	
	/**
	 * Puts new trigger objects in slots from to to - 1, marked idle and without data, so
	 * clearTrigger and clearTriggers will not try to free a buffer for them; the other fields keep
	 * their Java defaults.
	 */
	private final void waveweaver_initTriggers(int from, int to) {
	
   for ( int i = from ; i < to; i ++ ) {
     trigs[ i] = new trigger();
      trigs[ i] .active = ( 0);
      trigs[ i] .trgTime = ( 0);
      trigs[ i] .volume = ( 0);
      trigs[ i] .hasData = ( 0);
     }
 }
	
	/**
	 * Returns the lowest index in [from, to) whose active is 0, or -1 when all are busy or the
	 * range is empty.
	 */
	private final int waveweaver_findFreeTriggerSlot(int from, int to) {
	  for ( int i = from ; i < to ; i ++ ) {
	if ( (trigs)[( i)].active == 0 ) return i;
	}
	return -1;
	}
	
	/**
	 * Idles each slot in [from, to) and frees its sample copy if hasData is set, then resets
	 * hasData so the copy is not freed twice.
	 */
	private final void waveweaver_clearTriggers(int from, int to) {
		for ( int i = from ; i < to ; i ++ ) {
      (trigs)[( i)].active = ( 0);
      (trigs)[( i)].trgTime = ( 0);
      (trigs)[( i)].volume = ( 0);
	if ( trigs[ ( i)].hasData != 0 ) {
       makeFreeBuffer(trigs[ ( i)].data );
      trigs[ ( i)].hasData = ( 0);
	}
	}
	}
	
	/**
	 * The same release as clearTriggers, for a single index.
	 */
	private final void waveweaver_clearTrigger(int i) {
      trigs[ ( i)].active = ( 0);
      trigs[ ( i)].trgTime = ( 0);
      trigs[ ( i)].volume = ( 0);
	if ( trigs[ ( i)].hasData != 0 ) {
       makeFreeBuffer(trigs[ ( i)].data );
      trigs[ ( i)].hasData = ( 0);
	}
	}
	
	/**
	 * Attack and decay ramp over voice age t in samples: a rise from 0 to 1 over 5 * attack
	 * seconds, then a fall of 1 per 10 * decay seconds. At 44100 Hz with attack 0.1 and decay 0.25
	 * it peaks at t 22050 and crosses 0 at 22050 + 110250 = 132300. Decay 0 divides by zero,
	 * giving NaN at the peak and negative infinity after it, so the voice is released there.
	 */
	private final float waveweaver_computeGain(int t, float attack, float decay) {
		float attackend = 5 * attack * sampleRate;
  		float decaylen = 10 * decay * sampleRate;
  
  		// With attack 0 this test never passes, so a voice starts at full gain.
  		if ( t < attackend ) {
    	return t / attackend;
  		}
  
  		return 1.f - ((float)( t - attackend ) / decaylen);
  	}
	
}
