/*
 * Scores one or two dancers second by second against a reference choreography. DoPreProcess
 * smooths the reference rows with a first-order low-pass filter. It then condenses each second
 * into a record of 18 features (max, min and average of six coordinates) plus start and end flags,
 * kept in mSrcData. DoPerformanceR01 and DoPerformanceR02 each smooth one second of live rows with
 * their own filter history and build the same 18 features. They compare these with the reference
 * record for recvSec and pass the score to setScoreAndGetGrade, which updates that player's score
 * list, judgment counts, combo and running score. DoResetForRestart clears the per-player state
 * and DoResetAll also drops the reference, so DoPreProcess must run before any scoring call.
 */
package com.obviza.klab_dancev2;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/********************************************************************************************
 * KLAB Performance Evaluation Algorithm.
 *
 * <사용 순서>
 * 1. new PerformanceRMain() 호출 -> PerformanceRMain 생성
 * 2. DoPreProcess(int[][] arrarInput, int currentFileSec) : 기준 동작 데이터를 2차원 배열로 입력하여 pre-processing 수행
 * 3. DoPerformanceR01(data,sec), DoPerformanceR02(data,sec) : 유저별 실시간 성능 평가
 * 4. DoResetAll() : 기준 데이터를 포함한 전체 초기화
 * 5. DoResetForRestart() : 안무 재시작 시 누적 결과만 초기화
 * 6. SetLevelEasy() / SetLevelNormal() / SetLevelHard() 로 난이도 조정
 *  -- 기본값 EASY_MODE
  ********************************************************************************************/
public class PerformanceRMain {
	private final int PLAYER01 = 1;
	private final int PLAYER02 = 2;
	private final String TAG = "KLAB_Lib";

	// 처리에 필요한 상수
	private final double TS   = 0.03846;
	/**
	 * TS and TAU are the filter's two weights; applyLPF divides by their sum, 0.33846, so the old
	 * and new weights add up to one.
	 */
	private final double TAU  = 0.3;
	private final int LPF_SIZE= 6;			// LPF 처리에 이용되는 좌표 개수
	/**
	 * Divisor for every feature difference in the scoring loop; it starts equal to EASY_MODE and
	 * only the SetLevel methods change it.
	 */
	private int DIST = 300;
	private final int NM_PENALTY = 25; 		// 움직이지 않고 카메라를 속일 경우 감점
	
	// 난이도 설정
	public static final int EASY_MODE = 300;
	/**
	 * The larger the mode value, the smaller the point loss per unit of difference: a difference
	 * of 600 costs 2 points on easy (600/300) and 3 on hard (600/200).
	 */
	public static final int NORMAL_MODE = 250;
	public static final int HARD_MODE = 200;
	
	// 실시간 점수 Weight
	private final int PERFECT_LIMIT = 90;
	/**
	 * Per-second judgment bands: at least 90 is PERFECT, 82 to below 90 GOOD, 75 to below 82
	 * NOTBAD, and anything lower MISS.
	 */
	private final int GOOD_LIMIT	= 82;
	private final int NOTBAD_LIMIT	= 75;
	/**
	 * Thresholds for the final letter grade, applied to the average from getTotalScore rather than
	 * to single seconds.
	 */
	private final int GRADE_S		= 90;
	private final int GRADE_A		= 85;
	private final int GRADE_B		= 80;
	private final int GRADE_C		= 75;
	
	/**
	 * Multipliers that setScoreAndGetGrade applies to a second's score by band; the DoPerformance
	 * methods also apply the P and G factors to sections whose end flag is set.
	 */
	private final double SCORE_WEIGHT_P = 1.1;
	private final double SCORE_WEIGHT_G = 1.05;
	private final double SCORE_WEIGHT_N = 1.05;
	
	/**
	 * Per-band multipliers for the running score; the truncated weighted score is multiplied by
	 * one of these and added each judged second.
	 */
	private final int mRUNNING_PERFECT = 20;
	private final int mRUNNING_GOOD = 10;
	private final int mRUNNING_NOTBAD = 5;
	private final int mRUNNING_MISS = 1;
	/**
	 * Running score totals for each player, reset only by DoResetForRestart or DoResetAll.
	 */
	private int mRUNNING_SCORE01 = 0;
	private int mRUNNING_SCORE02 = 0;
	
	private final int WEIGHT_PERFECT = 20;
	private final int WEIGHT_PERFECT_PT = 1;
	private final int WEIGHT_GOOD = 30;
	private final int WEIGHT_GOOD_PT = 1;
	private final int WEIGHT_NOTBAD = 40;
	private final int WEIGHT_NOTBAD_PT = 1;
	private final int WEIGHT_BAD = 1;
	private final double WEIGHT_BAD_PT = -0.7;
	
	// 기준 동작 데이터
	private ArrayList<Double[]> mSrcData;	// 초당 20개 데이터, [18] 시작 Flag, [19] 종료 Flag
	
	// Result Data
	private ArrayList<Double>    mP01Score;
	/**
	 * Each list holds one weighted score per judged second, in call order; seconds that return
	 * early add nothing, so the list can be shorter than the number of calls.
	 */
	private ArrayList<Double>    mP02Score;
	/**
	 * Judgment tallies and combo state per player; combo grows on PERFECT or GOOD and drops to
	 * zero on NOTBAD or MISS, and max combo keeps its highest value.
	 */
	private int mPerfectCount01 = 0;
	private int mGoodCount01 = 0;
	private int mNotBadCount01 = 0;
	private int mBadCount01 = 0;
	private int mComboCount01 = 0;
	private int mMaxCombo01 = 0;
	private int mPerfectCount02 = 0;
	private int mGoodCount02 = 0;
	private int mNotBadCount02 = 0;
	private int mBadCount02 = 0;
	private int mComboCount02 = 0;
	private int mMaxCombo02 = 0;
	
	private int mCurSecPosUser01 = 0;
	private int mCurSecPosUser02 = 0;
	
	/**
	 * Absolute averages of the first three coordinates from that player's previous scored second,
	 * used to detect a player who keeps the same pose; the Cnt fields count consecutive
	 * near-identical seconds.
	 */
	private double mPrevMovement01A = 0f;
	private double mPrevMovement01B = 0f;
	private double mPrevMovement01C = 0f;
	private double mPrevMovement02A = 0f;
	private double mPrevMovement02B = 0f;
	private double mPrevMovement02C = 0f;
	private int mPrevMovementCnt01 = 0;
	private int mPrevMovementCnt02 = 0;
	
	/**
	 * Filter histories, one slot per coordinate; each holds the last smoothed value, so smoothing
	 * continues across rows and across calls until a reset.
	 */
	private int[] mSrcDataPrev;		// 전처리용
	private int[] mRealDataPrev01;	// PlayGame용
	private int[] mRealDataPrev02;	// PlayGame용
	
	// 1차 저역 통과 필터, 분모는 TAU + TS
	private int applyLPF(int _mSrcDataPrev, int _NewData){
		// Weights the previous smoothed value by TAU and the new sample by TS, then truncates to
		// int; with previous 0 and new 100 the result is (0 + 3.846) / 0.33846 = 11.36, stored as
		// 11.
		return (int) ( (_mSrcDataPrev * TAU + _NewData * TS) / 0.33846);
	}

	// 판정 횟수에 따른 가중치를 더한 최종 점수
	private double getWeightFinalScore(double score, int PlayerNum){
		double perfectPt;
		double goodPt;
		int notBadCount;
		if( PlayerNum == PLAYER01 ){
			perfectPt = mPerfectCount01 / WEIGHT_PERFECT * WEIGHT_PERFECT_PT;
			goodPt = mGoodCount01 / WEIGHT_GOOD * WEIGHT_GOOD_PT;
			notBadCount = mNotBadCount01;
		}else{
			perfectPt = mPerfectCount02 / WEIGHT_PERFECT * WEIGHT_PERFECT_PT;
			goodPt = mGoodCount02 / WEIGHT_GOOD * WEIGHT_GOOD_PT;
			notBadCount = mNotBadCount02;
		}
		return score + perfectPt + goodPt + notBadCount / WEIGHT_NOTBAD * WEIGHT_NOTBAD_PT;
	}

	/*******************************************************************************************************
	* 생성자
	*******************************************************************************************************/
	public PerformanceRMain(){
		// The lists and arrays must exist before DoResetAll runs, because it clears them and
		// writes into the filter histories.
		mSrcData = new ArrayList<Double[]>();
		mP01Score = new ArrayList<Double>();
		mP02Score = new ArrayList<Double>();
		mSrcDataPrev = new int[LPF_SIZE];
		mRealDataPrev01 = new int[LPF_SIZE];
		mRealDataPrev02 = new int[LPF_SIZE];
		for(int idx=0; idx<LPF_SIZE; idx++){
			mSrcDataPrev[idx] = 0;
			mRealDataPrev01[idx] = 0;
			mRealDataPrev02[idx] = 0;
		}
		// Leaves the instance with an empty reference, so scoring before DoPreProcess fails on
		// mSrcData.get(recvSec).
		this.DoResetAll();
	}
	
	/*******************************************************************************************************
	* 난이도 설정 (DIST 값이 클수록 쉬움)
	Easy -> Normal -> Hard 순
	* 기본값 Easy
	*******************************************************************************************************/
	public int GetLevel(){
		// Returns the current divisor, which equals EASY_MODE, NORMAL_MODE or HARD_MODE as set
		// last.
		return DIST;
	}
	public void SetLevelEasy(){
		DIST = EASY_MODE;
	}
	public void SetLevelHard(){
		DIST = HARD_MODE;
	}
	public void SetLevelNormal(){
		DIST = NORMAL_MODE;
	}

	/*******************************************************************************************************
	* 기준 동작 데이터 preprocess - 초 단위 section으로 묶여 들어온다고 가정
	* for array input -> DoPreProcess(int[][] arrarInput)
	*******************************************************************************************************/
	public void DoPreProcess(int[][] arrarInput, int currentFileSec){

		// Number of one-second records to build, taken from currentFileSec and not from the row
		// count.
		int mDataSecCount=0;

		int max00=0;int max01=0;int max02=0;int max03=0;int max04=0;int max05=0;
		int min00=0;int min01=0;int min02=0;int min03=0;int min04=0;int min05=0;
		double scm00=0;double scm01=0;double scm02=0;double scm03=0;double scm04=0;double scm05=0;
		int bench = 0;		// 기준 초 (첫 구간은 0)
		int rowSec = 0;

		int ReadStartFlag=0;
		int ReadEndFlag=0;
		
		// Clears any earlier reference, all player state and the filter histories, so smoothing
		// starts from zero for this input.
		this.DoResetAll();
		
		// 동작 데이터에 대한 LPF 처리
		for (int currSecCount = 0; currSecCount < arrarInput.length; currSecCount++) {
			// Smooths columns 1 to 6 of every row and writes the results back into the caller's
			// array, so arrarInput holds filtered values after this call.
			mSrcDataPrev[0] = arrarInput[currSecCount][1] = this.applyLPF( mSrcDataPrev[0], arrarInput[currSecCount][1] );
			mSrcDataPrev[1] = arrarInput[currSecCount][2] = this.applyLPF( mSrcDataPrev[1], arrarInput[currSecCount][2] );
			mSrcDataPrev[2] = arrarInput[currSecCount][3] = this.applyLPF( mSrcDataPrev[2], arrarInput[currSecCount][3] );
			mSrcDataPrev[3] = arrarInput[currSecCount][4] = this.applyLPF( mSrcDataPrev[3], arrarInput[currSecCount][4] );
			mSrcDataPrev[4] = arrarInput[currSecCount][5] = this.applyLPF( mSrcDataPrev[4], arrarInput[currSecCount][5] );
			mSrcDataPrev[5] = arrarInput[currSecCount][6] = this.applyLPF( mSrcDataPrev[5], arrarInput[currSecCount][6] );
		}

		// currentFileSec counts from zero, so a value of 9 builds ten records; the rows must hold
		// at least that many second groups, since each pass reads arrarInput[idx] as its first
		// row.
		mDataSecCount = currentFileSec + 1;		// 0부터 출발하므로 +1 해야 함

		
		Log.d(TAG, "[DoPreProcess] sec from file : " + currentFileSec + ", mDataSecCount : " + mDataSecCount + ", rawData length : " + arrarInput.length );
		
		int idx=0;
	
		// 초 단위로 특징 점(max,min,avg) 추출
		for(int sec = 0 ; sec < mDataSecCount ; sec++){
			// Each pass starts at row idx, the first row not yet used, and consumes rows until
			// column 0 differs from bench.
			max00 = 0; min00 = 0; max01 = 0; min01 = 0; max02 = 0; min02 = 0;
			max03 = 0; min03 = 0; max04 = 0; min04 = 0; max05 = 0; min05 = 0;
			scm00 = 0; scm01 = 0; scm02 = 0; scm03 = 0; scm04 = 0; scm05 = 0;

			int secDataCount = 1;

			// The first row of a section is taken without comparing its second to bench.
			rowSec = arrarInput[idx][0];

			// Max and min both start from the first row, so the else-if below still tracks both
			// extremes: a value above max can never also be below min.
			max00 = min00 = arrarInput[idx][1];
			max01 = min01 = arrarInput[idx][2];
			max02 = min02 = arrarInput[idx][3];
			max03 = min03 = arrarInput[idx][4];
			max04 = min04 = arrarInput[idx][5];
			max05 = min05 = arrarInput[idx][6];

			// 첫 줄 값 입력
			scm00 += arrarInput[idx][1];
			scm01 += arrarInput[idx][2];
			scm02 += arrarInput[idx][3];
			scm03 += arrarInput[idx][4];
			scm04 += arrarInput[idx][5];
			scm05 += arrarInput[idx][6];

			// 시작/끝 Flag는 첫 줄 이후의 값만 사용
			ReadStartFlag = 0;
			// A section's flags come from its last row after the first; a section with a single
			// row gets 0 for both flags, and scoring then skips it.
			ReadEndFlag = 0;
			idx++;

			// Open-ended scan that stops either at the end of the input or at the first row whose
			// second in column 0 differs from bench.
			for(int i = idx ; true ; i++){
				
				if(i == arrarInput.length) {
					Log.d(TAG, "[DoPreProcess] all piece finished : " + i);
					break;
				}

				rowSec = arrarInput[i][0];
				// bench is the second of the section being built; it starts at 0 and is later set
				// to the second of the row that ended the previous section.
				if(bench != rowSec){	//1초의 데이터인지 확인한다.
					Log.d(TAG, "[DoPreProcess] sec end cut : " + bench);
					break;
				}
				
				idx++;
				secDataCount++;

				// With max equal to min at the start, a value equal to max keeps the max branch
				// and never lowers min.
				if(max00 <= arrarInput[i][1]) max00 = arrarInput[i][1];
				else if(min00 >= arrarInput[i][1]) min00 = arrarInput[i][1];

				if(max01 <= arrarInput[i][2]) max01 = arrarInput[i][2];
				else if(min01 >= arrarInput[i][2]) min01 = arrarInput[i][2];

				if(max02 <= arrarInput[i][3]) max02 = arrarInput[i][3];
				else if(min02 >= arrarInput[i][3]) min02 = arrarInput[i][3];

				if(max03 <= arrarInput[i][4]) max03 = arrarInput[i][4];
				else if(min03 >= arrarInput[i][4]) min03 = arrarInput[i][4];

				if(max04 <= arrarInput[i][5]) max04 = arrarInput[i][5];
				else if(min04 >= arrarInput[i][5]) min04 = arrarInput[i][5];

				if(max05 <= arrarInput[i][6]) max05 = arrarInput[i][6];
				else if(min05 >= arrarInput[i][6]) min05 = arrarInput[i][6];

				scm00 += arrarInput[i][1];
				scm01 += arrarInput[i][2];
				scm02 += arrarInput[i][3];
				scm03 += arrarInput[i][4];
				scm04 += arrarInput[i][5];
				scm05 += arrarInput[i][6];
				
				
				// 시작/끝 Flag
				ReadStartFlag = arrarInput[i][7];
				// Rows need at least nine columns: second in 0, coordinates in 1 to 6, start flag
				// in 7 and end flag in 8.
				ReadEndFlag = arrarInput[i][8];
				
			}
			// 좌표별로 max, min, avg 순서로 넣는다.

			Double[] arrayAdd = new Double[20];
			// Layout is max, min, average for each coordinate in order, so coordinate k occupies
			// indices 3k to 3k+2; the scoring loop relies on this order.
			arrayAdd[0] = (double) max00;
			arrayAdd[1] = (double) min00;
			arrayAdd[2] = scm00 / secDataCount;
			arrayAdd[3] = (double) max01;
			arrayAdd[4] = (double) min01;
			arrayAdd[5] = scm01 / secDataCount;
			arrayAdd[6] = (double) max02;
			arrayAdd[7] = (double) min02;
			arrayAdd[8] = scm02 / secDataCount;
			arrayAdd[9] = (double) max03;
			arrayAdd[10] = (double) min03;
			arrayAdd[11] = scm03 / secDataCount;
			arrayAdd[12] = (double) max04;
			arrayAdd[13] = (double) min04;
			arrayAdd[14] = scm04 / secDataCount;
			arrayAdd[15] = (double) max05;
			arrayAdd[16] = (double) min05;
			arrayAdd[17] = scm05 / secDataCount;
			
			// [18], [19]에 StartFlag, EndFlag 추가
			arrayAdd[18] = (double) ReadStartFlag;		// StartFlag
			arrayAdd[19] = (double) ReadEndFlag;		// EndFlag

			mSrcData.add(arrayAdd);
			// rowSec now holds the second of the row that broke the scan, which the next pass
			// reads first; after the last row it holds that row's second.
			bench = rowSec;
		}
	}

	/*******************************************************************************************************
	 * 전체 초기화
	 * 1. 소스 DB 데이터 초기화
	 * 2. Real 데이터, 결과 데이터 초기화 (DoResetForRestart)
	 *******************************************************************************************************/
	public void DoResetAll(){
		// Dropping the reference makes every later scoring call fail until DoPreProcess runs
		// again.
		mSrcData.clear();
		this.DoResetForRestart();
	}

	/*******************************************************************************************************
	 * 안무 중간에 유저가 Restart 하는 케이스 -
	 * Real 데이터, 결과 데이터만 모두 초기화
	 *******************************************************************************************************/
	public void DoResetForRestart(){
		// Initialize every arraylist
		mP01Score.clear();
		// The reference in mSrcData stays, so a restarted dance is scored against the same records
		// by recvSec.
		mP02Score.clear();

		// initialize LPF history
		for(int idx=0; idx<LPF_SIZE; idx++){
			// All three histories return to zero, so live smoothing after a restart ramps up from
			// zero again as it did at the start.
			mSrcDataPrev[idx] = 0;
			mRealDataPrev01[idx] = 0;
			mRealDataPrev02[idx] = 0;
		}

		// initialize others
		mCurSecPosUser01 = 0;
		mCurSecPosUser02 = 0;
		mPerfectCount01 = 0;
		mGoodCount01 = 0;
		mNotBadCount01 = 0;
		mBadCount01 = 0;
		mComboCount01 = 0;
		mMaxCombo01 = 0;
		mPerfectCount02 = 0;
		mGoodCount02 = 0;
		mNotBadCount02 = 0;
		mBadCount02 = 0;
		mComboCount02 = 0;
		mMaxCombo02 = 0;
		mRUNNING_SCORE01 = 0;
		mRUNNING_SCORE02 = 0;
		
		// Clearing the stored averages means the first second after a restart is compared against
		// zeros in the same-pose check.
		mPrevMovement01A = 0f;
		mPrevMovement01B = 0f;
		mPrevMovement01C = 0f;
		mPrevMovement02A = 0f;
		mPrevMovement02B = 0f;
		mPrevMovement02C = 0f;
		mPrevMovementCnt01 = 0;
		mPrevMovementCnt02 = 0;
	}
	
	/*******************************************************************************************************
	 * 실제 성능 평가 함수
	 * parameter - ArrayList<int[]>	dataPerSec : 1초 동안의 동작 데이터 List (7차원이며, seq(0)만 제거, 6차원 사용)
	 * mSrcData	: Class 내부 변수 (기준 동작 데이터)
	 *******************************************************************************************************/
	
	public double DoPerformanceR01(ArrayList<int[]> dataPerSec,int recvSec){
		double score = 0;

		// Each row of dataPerSec must have at least seven entries; entry 0 is ignored and entries
		// 1 to 6 are the coordinates.
		int curS = dataPerSec.size();
		
		// 초당 개수가  0일 경우 성능평가 없이 Return
		if(curS == 0) return score;
		
		// Smoothing runs before the start-flag check, so player 1's filter history advances even
		// for seconds that are skipped.
		int[][] mSecData = new int[curS][6];

		// 1. 실시간 동작 데이터에 대한 마지막 1초에 대한 LPF 처리
		for (int currSecCount = 0; currSecCount < mSecData.length; currSecCount++) {
			// 여기서 Data Shift 수행함 <참고>
			mRealDataPrev01[0] = mSecData[currSecCount][0] = this.applyLPF( mRealDataPrev01[0], dataPerSec.get(currSecCount)[1] );
			mRealDataPrev01[1] = mSecData[currSecCount][1] = this.applyLPF( mRealDataPrev01[1], dataPerSec.get(currSecCount)[2] );
			mRealDataPrev01[2] = mSecData[currSecCount][2] = this.applyLPF( mRealDataPrev01[2], dataPerSec.get(currSecCount)[3] );
			mRealDataPrev01[3] = mSecData[currSecCount][3] = this.applyLPF( mRealDataPrev01[3], dataPerSec.get(currSecCount)[4] );
			mRealDataPrev01[4] = mSecData[currSecCount][4] = this.applyLPF( mRealDataPrev01[4], dataPerSec.get(currSecCount)[5] );
			mRealDataPrev01[5] = mSecData[currSecCount][5] = this.applyLPF( mRealDataPrev01[5], dataPerSec.get(currSecCount)[6] );
		}		


		// Check START Flag => 0인 경우 Return 0
		double FlagCheck = mSrcData.get(recvSec)[18];
		// recvSec must be a valid index into mSrcData; a zero start flag returns 0 without
		// touching the score list, counts or combo.
		if( FlagCheck == 0 ){
			Log.d(TAG, "[DoPerformanceR01][" + recvSec + "]PASS");
			return 0;	// 그대로 PASS
		} 
        else {
			// Builds the same max, min and average layout as DoPreProcess, so index i here lines
			// up with index i of the reference record.
			int siezS = mSecData.length;

			double max00=mSecData[0][0];double max01=mSecData[0][1];double max02=mSecData[0][2];
			double max03=mSecData[0][3];double max04=mSecData[0][4];double max05=mSecData[0][5];
			double min00=mSecData[0][0];double min01=mSecData[0][1];double min02=mSecData[0][2];
			double min03=mSecData[0][3];double min04=mSecData[0][4];double min05=mSecData[0][5];
			double scm00=0;double scm01=0;double scm02=0;double scm03=0;double scm04=0;double scm05=0;
				
			// Starting at row 0 compares the first row with itself, which changes no extreme but
			// adds it to the sums once.
			for(int i=0 ; i<siezS ; i++) {

				if (max00 <= mSecData[i][0])
					max00 = mSecData[i][0];
				else if (min00 >= mSecData[i][0])
					min00 = mSecData[i][0];

				if (max01 <= mSecData[i][1])
					max01 = mSecData[i][1];
				else if (min01 >= mSecData[i][1])
					min01 = mSecData[i][1];

				if (max02 <= mSecData[i][2])
					max02 = mSecData[i][2];
				else if (min02 >= mSecData[i][2])
					min02 = mSecData[i][2];

				if (max03 <= mSecData[i][3])
					max03 = mSecData[i][3];
				else if (min03 >= mSecData[i][3])
					min03 = mSecData[i][3];

				if (max04 <= mSecData[i][4])
					max04 = mSecData[i][4];
				else if (min04 >= mSecData[i][4])
					min04 = mSecData[i][4];

				if (max05 <= mSecData[i][5])
					max05 = mSecData[i][5];
				else if (min05 >= mSecData[i][5])
					min05 = mSecData[i][5];

				scm00 += mSecData[i][0];
				scm01 += mSecData[i][1];
				scm02 += mSecData[i][2];
				scm03 += mSecData[i][3];
				scm04 += mSecData[i][4];
				scm05 += mSecData[i][5];
				}

			Double[] arrayAdd = new Double[18];
			// siezS is at least 1 here because empty input returned earlier, so these averages
			// never divide by zero.
			Double avg00 = scm00 / siezS;
			Double avg01 = scm01 / siezS;
			Double avg02 = scm02 / siezS;
			Double avg03 = scm03 / siezS;
			Double avg04 = scm04 / siezS;
			Double avg05 = scm05 / siezS;
	
			arrayAdd[0] = max00;
			arrayAdd[1] = min00;
			arrayAdd[2] = avg00;
			arrayAdd[3] = max01;
			arrayAdd[4] = min01;
			arrayAdd[5] = avg01;
			arrayAdd[6] = max02;
			arrayAdd[7] = min02;
			arrayAdd[8] = avg02;
			arrayAdd[9] = max03;
			arrayAdd[10] = min03;
			arrayAdd[11] = avg03;
			arrayAdd[12] = max04;
			arrayAdd[13] = min04;
			arrayAdd[14] = avg04;
			arrayAdd[15] = max05;
			arrayAdd[16] = min05;
			arrayAdd[17] = avg05;

			// Movement 비교 => 뒤에서 개별 감점에 사용
			double curMovement01A = 0f, curMovement01B = 0f, curMovement01C = 0f;
			boolean penaltyFlag = false;
			
			// Only the averages of the first three coordinates are used to detect a held pose.
			curMovement01A = Math.abs(arrayAdd[2]);
			curMovement01B = Math.abs(arrayAdd[5]);
			curMovement01C = Math.abs(arrayAdd[8]);
			
			// A second counts as unchanged when all three averages are within 20 of the previous
			// scored second; the first unchanged second sets the counter to 1 with no penalty, and
			// the second in a row and later ones take NM_PENALTY.
			if( ( Math.abs(curMovement01A - mPrevMovement01A) < 20 ) &&
				( Math.abs(curMovement01B - mPrevMovement01B) < 20 ) &&
				( Math.abs(curMovement01C - mPrevMovement01C) < 20 )){
				mPrevMovementCnt01++;
				if( mPrevMovementCnt01 > 1 )	// 2회 연속 동일한 Movement 평균값인 경우
					penaltyFlag = true;
			}
			else {
				mPrevMovementCnt01 = 0;
				penaltyFlag = false;
			}
			
			// Stored only when the start flag is set, so skipped seconds do not break a run of
			// unchanged seconds.
			mPrevMovement01A = curMovement01A;
			mPrevMovement01B = curMovement01B;
			mPrevMovement01C = curMovement01C;
			
			double[] tempDB = new double[18];   // [0] : max / [1]: min / [2]: avg  <-- srcDB
			double[] tempRT = new double[18];  // [0] : max / [1]: min / [2]: avg  <-- realData
			double[][] tempTP = new double[18][25];	   // [0] :  Score
						
			int setCount = 18;  //  사용할 dimension 개수
			
			double[] scoreRT = new double[6];

			// 점수 산정
			for (int setIdx = 0; setIdx < setCount; setIdx++) {
				// Each feature scores 100 minus its absolute difference divided by DIST; a max of
				// 1200 against a reference of 600 on easy gives 100 - 600/300 = 98, and the value
				// can go negative for large differences.
				tempDB[setIdx] = mSrcData.get(recvSec)[setIdx];
				tempRT[setIdx] = arrayAdd[setIdx];

				tempTP[setIdx][0] = 100-( Math.abs( tempDB[setIdx] - tempRT[setIdx]) / DIST);
			}
						
			// scoreRT[0] averages the six max features, scoreRT[1] the six mins and scoreRT[2] the
			// six averages.
			scoreRT[0] = (tempTP[0][0]+tempTP[3][0]+tempTP[6][0]+tempTP[9][0]+tempTP[12][0]+tempTP[15][0])/6.0;
			scoreRT[1] = (tempTP[1][0]+tempTP[4][0]+tempTP[7][0]+tempTP[10][0]+tempTP[13][0]+tempTP[16][0])/6.0;
			scoreRT[2] = (tempTP[2][0]+tempTP[5][0]+tempTP[8][0]+tempTP[11][0]+tempTP[14][0]+tempTP[17][0])/6.0;

			// The second's score is the mean of the three groups, which equals the mean of all 18
			// feature scores.
			double scoreRTsum = (scoreRT[0]+scoreRT[1]+scoreRT[2])/3.0;

			score = scoreRTsum;

			// The penalty can push a good match into a lower band: 95 becomes 70, which is a MISS.
			if( penaltyFlag == true ){
				score -= NM_PENALTY;
			}
		}

		// 종료 Flag가 있는 구간은 가중치 적용
		if( mSrcData.get(recvSec)[19] > 0 ){
			// For a section with the end flag, 92 becomes 101.2 here and setScoreAndGetGrade then
			// multiplies it again by 1.1, recording 111.32; scores below GOOD_LIMIT are left as
			// they are.
			double scoreMulWeight = 1.0;
			if( score>=PERFECT_LIMIT){
				scoreMulWeight = SCORE_WEIGHT_P;
				score = score * scoreMulWeight;
			}else if( (score<PERFECT_LIMIT) && (score>=GOOD_LIMIT) ){
				scoreMulWeight = SCORE_WEIGHT_G;
				score = score * scoreMulWeight;
			}
		}

		// A score of zero or less returns 0 and is not recorded, so it adds neither a MISS nor a
		// combo reset.
		if( score <= 0 )
			return 0;
		else
			score = this.setScoreAndGetGrade(score, PLAYER01);
			
		return score;
	}
	
	/**
	 * Same steps as DoPerformanceR01, using player 2's filter history, same-pose state and result
	 * fields, so the two players never share filter or scoring state.
	 */
	public double DoPerformanceR02(List<int[]> dataPerSec, int recvSec){
		double score = 0;
		
		int curS = dataPerSec.size();
		
		// 초당 개수가  0일 경우 성능평가 없이 Return
		if(curS == 0) return score;
		
		// Smoothing uses mRealDataPrev02 and advances it before the start-flag check, as for
		// player 1.
		int[][] mSecData = new int[curS][6];

		// 1. 실시간 동작 데이터에 대한 마지막 1초에 대한 LPF 처리
		for (int currSecCount = 0; currSecCount < mSecData.length; currSecCount++) {
			// 여기서 Data Shift 수행함 <참고>
			mRealDataPrev02[0] = mSecData[currSecCount][0] = this.applyLPF( mRealDataPrev02[0], dataPerSec.get(currSecCount)[1] );
			mRealDataPrev02[1] = mSecData[currSecCount][1] = this.applyLPF( mRealDataPrev02[1], dataPerSec.get(currSecCount)[2] );
			mRealDataPrev02[2] = mSecData[currSecCount][2] = this.applyLPF( mRealDataPrev02[2], dataPerSec.get(currSecCount)[3] );
			mRealDataPrev02[3] = mSecData[currSecCount][3] = this.applyLPF( mRealDataPrev02[3], dataPerSec.get(currSecCount)[4] );
			mRealDataPrev02[4] = mSecData[currSecCount][4] = this.applyLPF( mRealDataPrev02[4], dataPerSec.get(currSecCount)[5] );
			mRealDataPrev02[5] = mSecData[currSecCount][5] = this.applyLPF( mRealDataPrev02[5], dataPerSec.get(currSecCount)[6] );
		}		

		// Check START Flag => 0인 경우 Return 0
		double FlagCheck = mSrcData.get(recvSec)[18];
		// A zero start flag in the reference record for recvSec returns 0 and records nothing for
		// player 2.
		if( FlagCheck == 0 ){
			Log.d(TAG, "[DoPerformanceR02][" + recvSec + "]PASS");
			return 0;	// 그대로 PASS
		}
		else {
			int siezS = mSecData.length;
			double max00=mSecData[0][0];double max01=mSecData[0][1];double max02=mSecData[0][2];
			double max03=mSecData[0][3];double max04=mSecData[0][4];double max05=mSecData[0][5];
			double min00=mSecData[0][0];double min01=mSecData[0][1];double min02=mSecData[0][2];
			double min03=mSecData[0][3];double min04=mSecData[0][4];double min05=mSecData[0][5];
			double scm00=0;double scm01=0;double scm02=0;double scm03=0;double scm04=0;double scm05=0;

			for(int i=0 ; i<siezS ; i++){

				if(max00 <= mSecData[i][0]) max00 = mSecData[i][0];
				else if(min00 >= mSecData[i][0]) min00 = mSecData[i][0];

				if(max01 <= mSecData[i][1]) max01 = mSecData[i][1];
				else if(min01 >= mSecData[i][1]) min01 = mSecData[i][1];

				if(max02 <= mSecData[i][2]) max02 = mSecData[i][2];
				else if(min02 >= mSecData[i][2]) min02 = mSecData[i][2];

				if(max03 <= mSecData[i][3]) max03 = mSecData[i][3];
				else if(min03 >= mSecData[i][3]) min03 = mSecData[i][3];

				if(max04 <= mSecData[i][4]) max04 = mSecData[i][4];
				else if(min04 >= mSecData[i][4]) min04 = mSecData[i][4];

				if(max05 <= mSecData[i][5]) max05 = mSecData[i][5];
				else if(min05 >= mSecData[i][5]) min05 = mSecData[i][5];

				scm00 += mSecData[i][0];
				scm01 += mSecData[i][1];
				scm02 += mSecData[i][2];
				scm03 += mSecData[i][3];
				scm04 += mSecData[i][4];
				scm05 += mSecData[i][5];
			}

			Double[] arrayAdd = new Double[18];
			Double avg00 = scm00 / siezS;
			Double avg01 = scm01 / siezS;
			Double avg02 = scm02 / siezS;
			Double avg03 = scm03 / siezS;
			Double avg04 = scm04 / siezS;
			Double avg05 = scm05 / siezS;
			
			arrayAdd[0] = max00;
			arrayAdd[1] = min00;
			arrayAdd[2] = avg00;
			arrayAdd[3] = max01;
			arrayAdd[4] = min01;
			arrayAdd[5] = avg01;
			arrayAdd[6] = max02;
			arrayAdd[7] = min02;
			arrayAdd[8] = avg02;
			arrayAdd[9] = max03;
			arrayAdd[10] = min03;
			arrayAdd[11] = avg03;
			arrayAdd[12] = max04;
			arrayAdd[13] = min04;
			arrayAdd[14] = avg04;
			arrayAdd[15] = max05;
			arrayAdd[16] = min05;
			arrayAdd[17] = avg05;

			// Movement 비교 => 뒤에서 개별 감점에 사용
			double curMovement02A = 0f, curMovement02B = 0f, curMovement02C = 0f;
			boolean penaltyFlag = false;
			
			curMovement02A = Math.abs(arrayAdd[2]);
			curMovement02B = Math.abs(arrayAdd[5]);
			curMovement02C = Math.abs(arrayAdd[8]);
			
			// Same-pose check against player 2's previous averages; the penalty applies from the
			// second consecutive unchanged second.
			if( ( Math.abs(curMovement02A - mPrevMovement02A) < 20 ) &&
				( Math.abs(curMovement02B - mPrevMovement02B) < 20 ) &&
				( Math.abs(curMovement02C - mPrevMovement02C) < 20 )){
				mPrevMovementCnt02++;
				if( mPrevMovementCnt02 > 1 )	// 2회 연속 동일한 Movement 평균값인 경우
					penaltyFlag = true;
			}
			else {
				mPrevMovementCnt02 = 0;
				penaltyFlag = false;
			}
			
			mPrevMovement02A = curMovement02A;
			mPrevMovement02B = curMovement02B;
			mPrevMovement02C = curMovement02C;
			
			double[] tempDB = new double[18];   // [0] : max / [1]: min / [2]: avg  <-- srcDB
			double[] tempRT = new double[18];  // [0] : max / [1]: min / [2]: avg  <-- realData
			double[][] tempTP = new double[18][25];	   // [0] :  Score
						
			int setCount = 18;  //  사용할 dimension 개수
			
			double[] scoreRT = new double[6];

			// 점수 산정
			for (int setIdx = 0; setIdx < setCount; setIdx++) {
				tempDB[setIdx] = mSrcData.get(recvSec)[setIdx];
				tempRT[setIdx] = arrayAdd[setIdx];
				// Per-feature score is 100 minus the absolute difference divided by DIST, as for
				// player 1.
				tempTP[setIdx][0] = 100-( Math.abs( tempDB[setIdx] - tempRT[setIdx]) / DIST);
			}
						
			scoreRT[0] = (tempTP[0][0]+tempTP[3][0]+tempTP[6][0]+tempTP[9][0]+tempTP[12][0]+tempTP[15][0])/6.0;
			scoreRT[1] = (tempTP[1][0]+tempTP[4][0]+tempTP[7][0]+tempTP[10][0]+tempTP[13][0]+tempTP[16][0])/6.0;
			scoreRT[2] = (tempTP[2][0]+tempTP[5][0]+tempTP[8][0]+tempTP[11][0]+tempTP[14][0]+tempTP[17][0])/6.0;

			double scoreRTsum = (scoreRT[0]+scoreRT[1]+scoreRT[2])/3.0;
			
			score = scoreRTsum;

			if( penaltyFlag == true ){
				score -= NM_PENALTY;
			}
		}

		// 종료 Flag가 있는 구간은 가중치 적용
		if( mSrcData.get(recvSec)[19] > 0 ){
			// End-flag sections are weighted here and again in setScoreAndGetGrade, as in
			// DoPerformanceR01.
			double scoreMulWeight = 1.0;
			if( score>=PERFECT_LIMIT) {
				scoreMulWeight = SCORE_WEIGHT_P;
				score = score * scoreMulWeight;
			}else if( (score<PERFECT_LIMIT) && (score>=GOOD_LIMIT) ){
				scoreMulWeight = SCORE_WEIGHT_G;
				score = score * scoreMulWeight;
			}
		}

		if( score <= 0 )
			return 0;
		else
			score = this.setScoreAndGetGrade(score, PLAYER02);
			
		return score;
	}
	
	/*******************************************************************************************************
	* Score 관련 정보 리턴
	*******************************************************************************************************/
	public String getFinalGrade(int PlayerNum){
		// Grades the mean of all recorded seconds: 90 or more is S, 85 to below 90 A, 80 to below
		// 85 B, 75 to below 80 C, otherwise F.
		double score = getTotalScore(PlayerNum);

		if( score >= GRADE_S ){
			return "S";
		}else if( (score < GRADE_S) && (score >= GRADE_A) ){
			return "A";
		}else if( (score < GRADE_A) && (score >= GRADE_B) ){
			return "B";
		}else if( (score < GRADE_B) && (score >= GRADE_C) ){
			return "C";
		}else{
			return "F";
		}
	}

	/**
	 * Any PlayerNum other than PLAYER01 selects player 2's fields, here and in every per-player
	 * getter below.
	 */
	public int getRunningScore(int PlayerNum){
		if( PlayerNum == PLAYER01 ){
			return mRUNNING_SCORE01;
		}else{
			return mRUNNING_SCORE02;
		}
	}
	
	/**
	 * Returns the weighted score of the most recent recorded second, or 0 when nothing has been
	 * recorded.
	 */
	public double getLastScore(int PlayerNum){
		if( PlayerNum == PLAYER01 ){
			if( mP01Score.size() > 0 )
				return mP01Score.get( mP01Score.size()-1 );
			else
				return 0f;
		}else{
			if( mP02Score.size() > 0 )
				return mP02Score.get( mP02Score.size()-1 );
			else
				return 0f;
		}
	}
	
	public String getLastGrade(int PlayerNum){
		// With no recorded second the score stays 0 and the grade is MISS.
		double score = 0f;
		
		if( PlayerNum == PLAYER01 ){
			if( mP01Score.size() > 0 )
				score = mP01Score.get( mP01Score.size()-1 );
		}else{
			if( mP02Score.size() > 0 )
				score = mP02Score.get( mP02Score.size()-1 );
		}
		
		// Bands are applied to the stored weighted score, so a raw 86 stored as 90.3 reads as
		// PERFECT here.
		if( score >= PERFECT_LIMIT ){
			return "PERFECT";
		}else if( (score < PERFECT_LIMIT) && (score >= GOOD_LIMIT) ){
			return "GOOD";
		}else if( (score < GOOD_LIMIT) && (score >= NOTBAD_LIMIT) ){
			return "NOTBAD";
		}else{
			return "MISS";
		}
	}
	
	public double getTotalScore(int PlayerNum){
		// Averages the stored weighted scores, so single seconds above 100 can raise the mean.
		double totalSum = 0;
		int secSize=0;
		if( PlayerNum == PLAYER01 ){
			secSize = mP01Score.size();
			for(int listIdx=0; listIdx<secSize; listIdx++){
				totalSum += mP01Score.get(listIdx);
			}
		}else{
			secSize = mP02Score.size();
			for(int listIdx=0; listIdx<secSize; listIdx++){
				totalSum += mP02Score.get(listIdx);
			}
		}
				
		// With an empty list this is 0/0, which is NaN; the checks below turn it into 0.
		double ret = totalSum/secSize;
		// The mean is capped at 100 and floored at 0, and also forced to 0 when the player has no
		// judgments at all.
		if( ret> 100 )
			ret = 100f;
		else if( ret < 0 
				 || (this.getPerfectCount(PlayerNum)+this.getGoodCount(PlayerNum)+this.getNotBadCount(PlayerNum)+this.getMissCount(PlayerNum)) ==0 )
			ret = 0f;
		
		// A NaN fails both comparisons above, so this final check is what guarantees a numeric
		// result.
		if(Double.isNaN(ret)) 
			ret=0f;

		return ret;
	}
	
	public int getPerfectCount(int PlayerNum){
		if( PlayerNum == PLAYER01 ){
			return mPerfectCount01;
		}else{
			return mPerfectCount02;
		}
	}
	
	public int getGoodCount(int PlayerNum){
		if( PlayerNum == PLAYER01 ){
			return mGoodCount01;
		}else{
			return mGoodCount02;
		}
	}
	
	public int getNotBadCount(int PlayerNum){
		if( PlayerNum == PLAYER01 ){
			return mNotBadCount01;
		}else{
			return mNotBadCount02;
		}
	}
	
	public int getMissCount(int PlayerNum){
		if( PlayerNum == PLAYER01 ){
			return mBadCount01;
		}else{
			return mBadCount02;
		}
	}
	
	public int getComboCount(int PlayerNum){
		if( PlayerNum == PLAYER01 ){
			return mComboCount01;
		}else{
			return mComboCount02;
		}
	}
	
	public int getMaxComboCount(int PlayerNum){
		if( PlayerNum == PLAYER01 ){
			return mMaxCombo01;
		}else{
			return mMaxCombo02;
		}
	}
	
	/**
	 * The threshold getters expose the band and grade limits so callers can show them without
	 * duplicating the numbers.
	 */
	public int getPERFECT_LIMIT(){
		return PERFECT_LIMIT;
	}
	
	public int getGOOD_LIMIT(){
		return GOOD_LIMIT;
	}
	
	public int getNOTBAD_LIMIT(){
		return NOTBAD_LIMIT;
	}
	
	public int getGRADE_S(){
		return GRADE_S;
	}
	
	public int getGRADE_A(){
		return GRADE_A;
	}
	
	public int getGRADE_B(){
		return GRADE_B;
	}
	
	public int getGRADE_C(){
		return GRADE_C;
	}

	/*******************************************************************************************************
	* Score 계산
	* Result Count 관련 계산
	*******************************************************************************************************/
	public double setScoreAndGetGrade(double score, int PlayerNum){
		
		// The score is first multiplied by its band's weight, and the weighted value is then used
		// for the running score, the stored list and the counts.
		if( PlayerNum == PLAYER01 ){
			
			if( score >= PERFECT_LIMIT ){
				score = score * SCORE_WEIGHT_P;
				// The cast applies to score before the multiply, so a raw 92 becomes 101.2,
				// truncates to 101 and adds 101 * 20 = 2020.
				mRUNNING_SCORE01 += (int)score * mRUNNING_PERFECT;
			}else if( (score < PERFECT_LIMIT) && (score >= GOOD_LIMIT) ){
				score = score * SCORE_WEIGHT_G;
				mRUNNING_SCORE01 += (int)score * mRUNNING_GOOD;
			}else if( (score < GOOD_LIMIT) && (score >= NOTBAD_LIMIT) ){
				score = score * SCORE_WEIGHT_N;
				mRUNNING_SCORE01 += (int)score * mRUNNING_NOTBAD;
			}else{
				mRUNNING_SCORE01 += (int)score * mRUNNING_MISS;
			}
			
			// The stored value is the weighted one, which getTotalScore and getLastScore read
			// back.
			mP01Score.add( score );
			

			// Counting uses the weighted score, so a band can move up: raw 86 * 1.05 = 90.3 counts
			// as PERFECT, while raw 80 * 1.05 = 84 stays GOOD.
			if( score >= PERFECT_LIMIT ){
				mPerfectCount01 = mPerfectCount01 +1;
				mComboCount01++;
				if( mMaxCombo01 < mComboCount01 )
					mMaxCombo01 = mComboCount01;
			}
			else if( (score < PERFECT_LIMIT) && (score >= GOOD_LIMIT) ){
				mGoodCount01 = mGoodCount01 + 1;
				mComboCount01++;
				if( mMaxCombo01 < mComboCount01 )
					mMaxCombo01 = mComboCount01;
			}
			else if( (score < GOOD_LIMIT) && (score >= NOTBAD_LIMIT) ){
				mNotBadCount01 = mNotBadCount01 + 1;
				// NOTBAD breaks the combo just as MISS does; only PERFECT and GOOD extend it.
				mComboCount01 = 0;
			}else{
				mBadCount01 = mBadCount01 + 1;
				mComboCount01 = 0;
			}
		}
		else{
			// Player 2 follows the same weighting, running-score and counting rules on its own
			// fields.
			if( score >= PERFECT_LIMIT ){
				score = score * SCORE_WEIGHT_P;
				mRUNNING_SCORE02 += (int)score * mRUNNING_PERFECT;
			}else if( (score < PERFECT_LIMIT) && (score >= GOOD_LIMIT) ){
				score = score * SCORE_WEIGHT_G;
				mRUNNING_SCORE02 += (int)score * mRUNNING_GOOD;
			}else if( (score < GOOD_LIMIT) && (score >= NOTBAD_LIMIT) ){
				score = score * SCORE_WEIGHT_N;
				mRUNNING_SCORE02 += (int)score * mRUNNING_NOTBAD;
			}else{
				mRUNNING_SCORE02 += (int)score * mRUNNING_MISS;
			}
			
			mP02Score.add( score );
			
			if( score >= PERFECT_LIMIT ){
				mPerfectCount02 = mPerfectCount02 +1;
				mComboCount02++;
				if( mMaxCombo02 < mComboCount02 )
					mMaxCombo02 = mComboCount02;
			}
			else if( (score < PERFECT_LIMIT) && (score >= GOOD_LIMIT) ){
				mGoodCount02 = mGoodCount02 + 1;
				mComboCount02++;
				if( mMaxCombo02 < mComboCount02 )
					mMaxCombo02 = mComboCount02;
			}
			else if( (score < GOOD_LIMIT) && (score >= NOTBAD_LIMIT) ){
				mNotBadCount02 = mNotBadCount02 + 1;
				mComboCount02 = 0;
			}else{
				mBadCount02 = mBadCount02 + 1;
				mComboCount02 = 0;
			}
		}
		return score;
	}
	
	/*******************************************************************************************************
	 * Debug용 최종 결과 표시 
	 *******************************************************************************************************/
	public void ShowFinalResult(int PlayerNum){
		// Logs player's final grade, average score, running score, counts and max combo without
		// changing any state.
		String mScoreS = getFinalGrade(PlayerNum);
		Log.d(TAG, "\n[ShowFinalResult - 최종결과] PLAYER " +  PlayerNum + ", [최종 그레이드] " + mScoreS +
				", -----[최종 내부 점수] " + getTotalScore(PlayerNum) +
				", -----[최종 실시간 점수] " + getRunningScore(PlayerNum) +
				", -----Perfect: " + getPerfectCount(PlayerNum) +
				", -----Good: " + getGoodCount(PlayerNum)+
				", -----NotBad: " + getNotBadCount(PlayerNum) +
				", -----Miss: " + getMissCount(PlayerNum) +
				", -----MaxCombo: " + getMaxComboCount(PlayerNum) );
	}
	
	/*******************************************************************************************************
	 * Debug용 여기까지 결과 표시 
	 *******************************************************************************************************/
	public void ShowLastResult(int PlayerNum){
		// Logs the grade and score of the latest recorded second together with the current totals
		// and combo, without changing any state.
		String scoreS = getLastGrade(PlayerNum);
		Log.d(TAG, "[ShowLastResult - 직전결과] PLAYER " +  PlayerNum + ", 내부점수: " + getLastScore(PlayerNum) + ", 결과: " + scoreS +
				", -----실시간점수: " + getRunningScore(PlayerNum) +
				", -----Perfect: " + getPerfectCount(PlayerNum) +
				", -----Good: " + getGoodCount(PlayerNum)+
				", -----NotBad: " + getNotBadCount(PlayerNum) +
				", -----Miss: " + getMissCount(PlayerNum)+
				", -----Combo: " + getComboCount(PlayerNum)+
				", -----MaxCombo: " + getMaxComboCount(PlayerNum) );
	}
}
